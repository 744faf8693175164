package io.alderix.sdk;

import android.app.Application;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import io.alderix.backend.BackendServer;
import io.alderix.example.ExampleApp;

import org.altbeacon.beacon.BeaconManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example app with Robolectric as its host, against the backend stand-in on a free
 * loopback port, doing the device's part: one ranged beacon and one geofence ENTER.
 * Not part of the default test run: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {
    private static BackendServer server;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = BackendServer.start(0);
        // This runs before Robolectric creates ExampleApp for the test, so the property is already
        // set when the app starts.
        System.setProperty(ExampleApp.BASE_URL_SETTING, server.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.prepare(app);
        // The result of idleUntil is not checked here or below, so a wait that times out only lets
        // the run go on.
        Device.idleUntil(() -> !BeaconManager.getInstanceForApplication(app).getRangedRegions().isEmpty());
        System.out.println("Ranging: " + BeaconManager.getInstanceForApplication(app).getRangedRegions());

        System.out.println("Device: beacon 100/1 ranged");
        Device.range(app, 100, 1);
        Device.idleUntil(() -> !LocationServices.GeofencingApi.getRequestIds().isEmpty());
        System.out.println("Geofences: " + LocationServices.GeofencingApi.getRequestIds());

        // GeofencingApi keeps ids in the order they were added, so this is the first geofence
        // registered; it throws if none was registered during the wait.
        String entered = LocationServices.GeofencingApi.getRequestIds().get(0);
        System.out.println("Device: geofence " + entered + " entered");
        LocationServices.GeofencingApi.sendTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, entered);
        Device.idleUntil(() -> server.checkIns.size() == 2);

        // ShadowLog keeps the lines logged during the test, so the SDK's messages under this tag
        // can be printed once the run is over.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AldeRixSDKManager")) {
            System.out.println("SDK: " + item.msg);
        }
        System.out.println("Backend check-ins: " + server.checkIns);
        System.out.println("Backend check-outs: " + server.checkOuts);
        System.out.println("Backend metadata: " + server.metadata);
    }
}
