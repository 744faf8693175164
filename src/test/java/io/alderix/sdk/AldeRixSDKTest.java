/*
 * Robolectric tests that drive the SDK end to end against a local BackendServer. Before each test,
 * Device.reset and Device.prepare run and the server starts on port 0; it is stopped after each
 * test. The helpers start the SDK and wait for two ranged regions, read AltBeacon's ranged
 * regions, seed the Realm store, count server requests by prefix and map received check-outs to
 * their implied flag. Tests feed ranging results or geofence transitions through Device, then wait
 * with Device.idleUntil for the server, the listeners or the logs to catch up.
 */
package io.alderix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;

import com.android.volley.AuthFailureError;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;

import io.alderix.backend.BackendServer;
import io.alderix.sdk.misc.Utils;
import io.alderix.sdk.model.BeaconNotificationObject;
import io.alderix.sdk.model.persist.MonitoringRegion;
import io.alderix.sdk.model.persist.PersistentBeacon;
import io.realm.MonitoringRegionRealmProxy;
import io.realm.RealmObject;
import io.realm.exceptions.RealmException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AldeRixSDKTest {
    private Application app;
    private BackendServer server;
    /**
     * Filled by listener method references in the tag tests. JUnit creates a new test object for
     * each method, so the list starts empty every time.
     */
    private final List<BeaconNotificationObject> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.reset(app);
        Device.prepare(app);
        // Port 0 is passed, and the tests use server.getBaseUrl instead of a fixed address.
        server = BackendServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start(String apiKey) throws InterruptedException {
        // The test server's URL replaces the SDK's default backend.
        AldeRixSDKManager.initialize(app, apiKey, server.getBaseUrl());
        // Two ranged regions are expected, one for each of majors 100 and 200, which the first
        // test checks exactly.
        assertTrue(Device.idleUntil(() -> rangedRegions().size() == 2));
    }

    private List<String> rangedRegions() {
        // Sorted by unique id, so comparisons don't depend on the order of ranging.
        return BeaconManager.getInstanceForApplication(app).getRangedRegions().stream()
                .map(Region::getUniqueId).sorted().collect(Collectors.toList());
    }

    private boolean backgroundServiceStarted() {
        // Searches every started-service intent that Robolectric recorded for one aimed at
        // BackgroundService.
        return shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(BackgroundService.class.getName()));
    }

    private long requests(String prefix) {
        // Matches recorded requests by prefix, in the form "METHOD path", for example "GET
        // /regions".
        return server.requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    /**
     * Builds an unmanaged row with the device UUID, a fixed position and radius 120; only major,
     * minor, geofence and lastSeen vary.
     */
    private static PersistentBeacon stored(int major, int minor, boolean geofence, long lastSeen) {
        PersistentBeacon beacon = new PersistentBeacon();
        beacon.setUuid(Device.UUID);
        beacon.setMajor(major);
        beacon.setMinor(minor);
        beacon.setGeofence(geofence);
        beacon.setLat(52.3708);
        beacon.setLng(4.889);
        beacon.setRadius(120);
        beacon.setLastSeen(lastSeen);
        return beacon;
    }

    private static Map<String, Boolean> checkOuts(List<JsonObject> received) {
        // Keyed by major:minor, so two check-outs of the same beacon would make toMap throw on the
        // duplicate key.
        return received.stream().collect(Collectors.toMap(
                c -> c.get("major").getAsInt() + ":" + c.get("minor").getAsInt(), c -> c.get("implied").getAsBoolean()));
    }

    @Test
    public void initializeFetchesRegionsAndStartsMonitoringOnce() throws Exception {
        // Seeds one stored virtual beacon before launch, so the test can watch it become a
        // geofence.
        Database.open(app).set(PersistentBeacon.class, List.of(stored(200, 1, true, 0)));

        start("demo-key");

        // Each region id is formed as uuid:major, one per listed major.
        assertEquals(List.of(Device.UUID + ":100", Device.UUID + ":200"), rangedRegions());
        // Geofence request ids use the beacon's major:minor key.
        assertEquals(List.of("200:1"), LocationServices.GeofencingApi.getRequestIds());
        assertTrue(backgroundServiceStarted());
        // A second initialize in the same process must throw with exactly this message.
        RuntimeException again = assertThrows(RuntimeException.class,
                () -> AldeRixSDKManager.initialize(app, "demo-key", server.getBaseUrl()));
        assertEquals("AldeRix SDK is already launched", again.getMessage());
    }

    @Test
    public void rangingChecksInNewBeaconsAndChecksOutExpiredAndVirtualOnes() throws Exception {
        long now = System.currentTimeMillis();
        // Three stored beacons: 100:2, last seen more than BEACON_EXPIRY ago; 100:9, seen half an
        // expiry ago; and the virtual 200:1, seen now.
        Database.open(app).set(PersistentBeacon.class, List.of(
                stored(100, 2, false, now - Constants.BEACON_EXPIRY - 1000),
                stored(100, 9, false, now - Constants.BEACON_EXPIRY / 2),
                stored(200, 1, true, now)));
        start("demo-key");

        // Ranges only 100:1, which isn't stored, so the SDK treats it as new.
        Device.range(app, 100, 1);

        // Expects one check-in for 100:1 and two check-outs, one for the expired 100:2 and one for
        // the virtual 200:1, while 100:9 stays within its expiry.
        assertTrue(Device.idleUntil(() -> server.checkIns.size() == 1 && server.checkOuts.size() == 2));
        JsonObject checkIn = server.checkIns.get(0);
        assertEquals(Utils.getUniqueID(app), checkIn.get("device").getAsString());
        assertEquals(Device.UUID, checkIn.get("uuid").getAsString());
        assertEquals(100, checkIn.get("major").getAsInt());
        assertEquals(1, checkIn.get("minor").getAsInt());
        // 100:2 is checked out with implied false and 200:1 with implied true.
        assertEquals(Map.of("100:2", false, "200:1", true), checkOuts(server.checkOuts));
        // Encodes each pair as major*1000+minor, so 100001 and 100009 must remain: the new row is
        // stored, 100:9 is kept, and the expired and virtual rows are gone.
        assertEquals(Set.of(100 * 1000 + 1, 100 * 1000 + 9), Database.open(app).getAll(PersistentBeacon.class).stream()
                .map(b -> b.getMajor() * 1000 + b.getMinor()).collect(Collectors.toSet()));
    }

    @Test
    public void tagChangesReachAddedListenersOnly() throws Exception {
        List<BeaconNotificationObject> removedHeard = new ArrayList<>();
        // Kept in a variable so the same instance can be passed to removeListener.
        AldeRixSDKManager.AlderixListener removed = removedHeard::add;
        AldeRixSDKManager.addListener(heard::add);
        AldeRixSDKManager.addListener(removed);
        AldeRixSDKManager.removeListener(removed);
        start("demo-key");

        // The first ranging gives one change, from no tags to the tags of 100:1.
        Device.range(app, 100, 1);
        assertTrue(Device.idleUntil(() -> heard.size() == 1));
        // Adding 100:2 while 100:1 stays gives a second notification whose previous set equals the
        // first one's current set.
        Device.range(app, 100, 1, 100, 2);
        assertTrue(Device.idleUntil(() -> heard.size() == 2));

        assertEquals(Set.of(), heard.get(0).getPreviousTags().getTags());
        assertEquals(Set.of("entrance", "welcome"), heard.get(0).getCurrentTags().getTags());
        assertEquals(Set.of("entrance", "welcome"), heard.get(1).getPreviousTags().getTags());
        // The current tags are the union of the tags of both beacons.
        assertEquals(Set.of("entrance", "welcome", "shoes", "sale"), heard.get(1).getCurrentTags().getTags());
        assertTrue(removedHeard.isEmpty());
    }

    @Test
    public void beaconUnknownToBackendIsPassedOverForTags() throws Exception {
        AldeRixSDKManager.addListener(heard::add);
        start("demo-key");

        // 999:9 is unknown to the backend, but its lookup is still sent once, and only the tags of
        // 100:1 reach the listener.
        Device.range(app, 999, 9, 100, 1);

        assertTrue(Device.idleUntil(() -> heard.size() == 1));
        assertEquals(Set.of("entrance", "welcome"), heard.get(0).getCurrentTags().getTags());
        // The prefix ends with &, so a request for minor=99 isn't counted as minor=9.
        assertEquals(1, requests("GET /beacons/around?major=999&minor=9&"));
    }

    @Test
    public void virtualBeaconsBecomeGeofencesThatCheckInAndOut() throws Exception {
        start("demo-key");
        Device.range(app, 100, 1);
        // Waits until ranging has brought back the virtual beacons and geofences are registered.
        assertTrue(Device.idleUntil(() -> !LocationServices.GeofencingApi.getRequestIds().isEmpty()));
        // Seven geofence beacons are around: the five lowest by major/minor are watched.
        assertEquals(List.of("200:1", "200:2", "200:3", "200:4", "200:5"), LocationServices.GeofencingApi.getRequestIds());

        // Simulates entering geofence 200:3, which should bring a second check-in and one nearby
        // lookup for 200:3.
        LocationServices.GeofencingApi.sendTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, "200:3");
        assertTrue(Device.idleUntil(() -> server.checkIns.size() == 2
                && requests("GET /beacons/around?major=200&minor=3&") == 1));
        assertEquals(3, server.checkIns.get(1).get("minor").getAsInt());
        // Exiting checks 200:3 out with implied false.
        LocationServices.GeofencingApi.sendTransition(app, Geofence.GEOFENCE_TRANSITION_EXIT, "200:3");
        assertTrue(Device.idleUntil(() -> server.checkOuts.size() == 1));
        assertEquals(Map.of("200:3", false), checkOuts(server.checkOuts));

        // Reflection reaches the manager's singleton and its region monitor, and then the
        // monitor's GeofenceManager.
        Object monitor = Device.field(AldeRixSDKManager.class, "mRegionMonitor").get(Device.field(AldeRixSDKManager.class, "instance").get(null));
        GeofenceManager geofences = (GeofenceManager) Device.field(BootstrapBeaconsMonitor.class, "mGeofenceManager").get(monitor);
        // Disconnects the location client; the test expects the providers-changed broadcast to
        // lead to a reconnect.
        geofences.mGoogleApiClient.disconnect();
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertTrue(Device.idleUntil(geofences::isConnected));
        // The reconnect keeps the geofences of the latest beacons around, not those given at start.
        assertEquals(List.of("200:1", "200:2", "200:3", "200:4", "200:5"), LocationServices.GeofencingApi.getRequestIds());
    }

    @Test
    public void updateMetadataSendsItWithTheDeviceId() throws Exception {
        start("demo-key");
        HashMap<String, Object> metadata = new HashMap<>();
        metadata.put("plan", "gold");
        List<Object> result = new ArrayList<>();

        // The callback receives a success flag and an error, stored in that order.
        AldeRixSDKManager.updateMetadata(metadata, (success, error) -> {
            result.add(success);
            result.add(error);
        });

        assertTrue(Device.idleUntil(() -> !result.isEmpty()));
        assertEquals(true, result.get(0));
        assertNull(result.get(1));
        // The server receives the device id and the metadata map nested under "metadata".
        assertEquals(Utils.getUniqueID(app), server.metadata.get(0).get("device").getAsString());
        assertEquals("gold", server.metadata.get(0).getAsJsonObject("metadata").get("plan").getAsString());
    }

    @Test
    public void withoutLaunchOrWithUnknownKeyNothingStarts() throws Exception {
        // With no initialize in this test, updateMetadata throws with this exact message.
        RuntimeException notLaunched = assertThrows(RuntimeException.class,
                () -> AldeRixSDKManager.updateMetadata(new HashMap<>(), (success, error) -> { }));
        assertEquals("AldeRix SDK is not launched", notLaunched.getMessage());

        AldeRixSDKManager.setLoggingEnabled(app, true);
        // The server rejects this key. initialize returns without throwing, but the region fetch
        // fails and nothing starts.
        AldeRixSDKManager.initialize(app, "unknown-key", server.getBaseUrl());
        List<Object> result = new ArrayList<>();
        AldeRixSDKManager.updateMetadata(new HashMap<>(), (success, error) -> {
            result.add(success);
            result.add(error);
        });

        // Waits for both the metadata callback and the logged region-fetch error, since the two
        // fail separately.
        assertTrue(Device.idleUntil(() -> !result.isEmpty() && logged("ERR Fetching regions")));
        assertEquals(false, result.get(0));
        // The rejection reaches the callback as Volley's AuthFailureError.
        assertTrue(result.get(1) instanceof AuthFailureError);
        assertTrue(server.metadata.isEmpty());
        assertTrue(rangedRegions().isEmpty());
        assertFalse(backgroundServiceStarted());
    }

    private static boolean logged(String message) {
        // Reads the log lines that Robolectric captured under the manager's tag.
        return ShadowLog.getLogsForTag("AldeRixSDKManager").stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void otherCredentialsFetchRegionsAnewAndSameOnesReuseThem() throws Exception {
        start("demo-key");
        Device.restart();
        start("demo-key");
        // Restarting with the same key reuses the stored regions, so /regions was fetched only
        // once.
        assertEquals(1, requests("GET /regions"));

        Device.restart();
        start("second-key");
        // A different key triggers a second fetch.
        assertEquals(2, requests("GET /regions"));
    }

    @Test
    public void loggingLogsAndToastsOnlyWhenEnabled() throws Exception {
        // Logging starts disabled, so there is no toast and no log line.
        start("demo-key");
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(logged("FETCHING REGIONS-STARTED"));

        // Enabling logging at runtime makes the next check-in both show a toast and log the same
        // text.
        AldeRixSDKManager.setLoggingEnabled(app, true);
        Device.range(app, 100, 1);

        assertTrue(Device.idleUntil(() -> "Checkin request Succeeded".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(logged("Checkin request Succeeded"));
    }

    @Test
    public void regionsAndBeaconsSurviveARestartAndOnlyListedClassesAreStored() {
        MonitoringRegion region = new MonitoringRegion();
        region.setUuid(Device.UUID);
        region.setMajor(100);
        Database.open(app).set(MonitoringRegion.class, List.of(region));
        // Stores two beacons, one ranged and one virtual, alongside one region.
        Database.open(app).set(PersistentBeacon.class, List.of(stored(100, 1, false, 1234), stored(200, 1, true, 5678)));

        // A fresh Database shows that the rows were persisted and not only held by the earlier
        // instance.
        Database reopened = Database.open(app);
        MonitoringRegion readRegion = reopened.getAll(MonitoringRegion.class).get(0);
        // Rows come back as the generated proxy type.
        assertTrue(readRegion instanceof MonitoringRegionRealmProxy);
        assertEquals(Device.UUID, readRegion.getUuid());
        assertEquals(100, readRegion.getMajor());
        assertEquals(2, reopened.getAll(PersistentBeacon.class).size());
        // findAllBeacons(true) returns only the virtual row, 200:1, with its stored lastSeen,
        // position and radius.
        PersistentBeacon virtual = reopened.CustomQueries.findAllBeacons(true).get(0);
        assertEquals(200, virtual.getMajor());
        assertEquals(5678, virtual.getLastSeen());
        assertEquals(52.3708, virtual.getLat(), 0);
        assertEquals(120f, virtual.getRadius(), 0);

        // Storing a RealmObject subclass that isn't in the schema throws RealmException.
        assertThrows(RealmException.class, () -> reopened.set(Unlisted.class, List.of(new Unlisted())));
    }

    /**
     * Not among the model classes the store accepts, as the assertion above expects.
     */
    static class Unlisted extends RealmObject {
    }
}
