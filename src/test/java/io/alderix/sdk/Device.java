package io.alderix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationServices;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.robolectric.Robolectric;

/**
 * Does the device's part for the SDK under Robolectric, and no more: the BLE feature, AltBeacon's
 * service binder and its ranging results. Robolectric keeps loaded classes between tests, so the
 * SDK's, AltBeacon's and Play services' static state is reset first.
 */
final class Device {
    static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private Device() { }

    /** Forgets the SDK, as a new process would; what it stored stays. */
    static void restart() throws ReflectiveOperationException {
        // Both fields are static, so without this they outlive the test that filled them.
        field(AldeRixSDKManager.class, "instance").set(null, null);
        field(BeaconManager.class, "client").set(null, null);
    }

    /**
     * Runs before each test. The listeners and the geofences held by the static GeofencingApi
     * would otherwise carry over. Logging is switched off, so a test that wants logs enables it
     * after this.
     */
    static void reset(Application app) throws ReflectiveOperationException {
        restart();
        ((Set<?>) field(AldeRixSDKManager.class, "mListeners").get(null)).clear();
        AldeRixSDKManager.setLoggingEnabled(app, false);
        ((Map<?, ?>) field(GeofencingApi.class, "mGeofences").get(LocationServices.GeofencingApi)).clear();
    }

    static void prepare(Application app) {
        // Robolectric does not start a service on bind, so BeaconService is built here and its
        // binder is returned to whoever binds to that component.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent intent = new Intent(app, BeaconService.class);
        BeaconService service = Robolectric.buildService(BeaconService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class), service.onBind(intent));
    }

    /** Hands ranged iBeacons (major, minor pairs) to the SDK's range notifier, as AltBeacon does. */
    static void range(Application app, int... majorMinor) {
        Collection<Beacon> beacons = new ArrayList<>();
        // Arguments come in pairs: range(app, 100, 1, 100, 2) gives beacons 100/1 and 100/2. An
        // odd count throws on the last index.
        for (int i = 0; i < majorMinor.length; i += 2) {
            beacons.add(new Beacon.Builder().setId1(UUID).setId2(String.valueOf(majorMinor[i]))
                    .setId3(String.valueOf(majorMinor[i + 1])).build());
        }
        // Called on the caller's thread with a null region.
        BeaconManager.getInstanceForApplication(app).getRangingNotifier().didRangeBeaconsInRegion(beacons, null);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Idles before each check, so a condition that already holds costs no sleep. Returns false
        // after ten seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
