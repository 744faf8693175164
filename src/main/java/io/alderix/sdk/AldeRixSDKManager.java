/*
 * Runs the SDK as one process-wide instance: initialize checks the OS level, prepares
 * InternalCache, builds the manager and launches it. The constructor connects a local Database, a
 * ServerAPI and a BootstrapBeaconsMonitor that reports back to this object, then loads the cached
 * regions. Launch either monitors those regions at once or fetches them from the server first.
 * Discovery callbacks from the monitor become check-in and check-out requests, and tag changes are
 * posted to every registered AlderixListener. The cache is cleared whenever the API key or base
 * URL differs from what was stored on the last run.
 */
package io.alderix.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.alderix.sdk.misc.Utils;
import io.alderix.sdk.model.Beacon;
import io.alderix.sdk.model.BeaconNotificationObject;
import io.alderix.sdk.model.TagsChangedSet;
import io.alderix.sdk.model.persist.MonitoringRegion;
import io.alderix.sdk.network.ServerAPI;
import io.alderix.sdk.network.library.ResponseListener;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

/**
 * This class represents the main entry point
 */
public class AldeRixSDKManager implements BootstrapBeaconsMonitor.BeaconDiscoveryListener {
    private static final String TAG = AldeRixSDKManager.class.getSimpleName();

    public static final String VERSION_2 = "2.1.0";

    private static AldeRixSDKManager instance;
    /**
     * Static, so listeners can be added before initialize and are shared by the single instance;
     * as a HashSet, adding the same listener twice registers it once.
     */
    private static HashSet<AlderixListener> mListeners = new HashSet<>();
    /**
     * Read by Log; false by default, so nothing is logged or toasted until setLoggingEnabled turns
     * it on.
     */
    private static boolean mLogging;

    private ServerAPI mServerAPI;

    private BootstrapBeaconsMonitor mRegionMonitor;
    private Database mDatabase;

    private final String mDeviceId;
    private Application mContext;
    private List<MonitoringRegion> mRegions;
    /**
     * Created with no Looper argument, so it posts to the thread that called initialize;
     * onTagsChanged relies on it to deliver listener calls on that thread.
     */
    private Handler mHandler;

    /**
     * Initialize the SDK.
     *
     * @param apiKey AldeRix API KEY
     * @throws RuntimeException If AldeRix SDK is already launched
     */
    public static void initialize(Application app, String apiKey) {
        initialize(app, apiKey, null);
    }

    /**
     * Initialize the SDK.
     *
     * @param baseUrl If you have a custom backend service, insert here the custom URL
     * @throws RuntimeException If AldeRix SDK is already launched
     */
    public static void initialize(Application app, String apiKey, String baseUrl) {
        // Below API 18 instance stays null, so a later call neither throws here nor starts
        // anything.
        if (instance != null) {
            throw new RuntimeException("AldeRix SDK is already launched");
        }

        if (isAndroidOsCompatible()) {
            // InternalCache must be ready before the constructor runs, because saveFingerprint
            // reads and writes it.
            InternalCache.init(app);
            // A null baseUrl falls back to Constants.DEFAULT_BASE_URL, and that resolved URL is
            // what goes into the fingerprint.
            instance = new AldeRixSDKManager(app, apiKey, baseUrl == null ? Constants.DEFAULT_BASE_URL : baseUrl);
            instance.launch();
        }
    }

    public static void updateMetadata(HashMap<String, Object> metadata, final CompletionHandler completionHandler) {
        // Below API 18 the completion handler is never called; on a supported OS an unlaunched SDK
        // throws instead.
        if (isAndroidOsCompatible()) {
            throwExceptionIfNotLaunched();
            instance.updateMetadata(
                    metadata,
                    new ResponseListener<Void>() {
                        @Override
                        public void onResponse(int responseCode, Void model) {
                            // Success reports a null error; the failure branch passes on the
                            // VolleyError.
                            completionHandler.onUpdateCompleted(true, null);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            completionHandler.onUpdateCompleted(false, error);
                        }
                    }
            );
        }
    }

    public static void setLoggingEnabled(Context context, boolean enabled) {
        mLogging = enabled;
    }

    private static boolean isLoggingEnabled() {
        return mLogging;
    }

    public static void addListener(AlderixListener listener) {
        mListeners.add(listener);
    }

    public static void removeListener(AlderixListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Throws an exception if the SDK is not launched
     * @throws RuntimeException If SDK is not launched
     */
    private static void throwExceptionIfNotLaunched() {
        if (instance == null) {
            throw new RuntimeException("AldeRix SDK is not launched");
        }
    }

    /**
     * Check if the device is compatible to run this SDK (Android API level 18 or higher)
     * @return if device supported
     */
    private static boolean isAndroidOsCompatible() {
        if (Build.VERSION.SDK_INT < 18) {
            Log.e(TAG, "AldeRix SDK requires Android 4.3 and up");
            return false;
        }
        return true;
    }

    /**
     * Constructor with API key and Base URL of the server
     */
    private AldeRixSDKManager(Application app, String apiKey, String baseUrl) {
        mContext = app;
        // Open the local database
        mDatabase = Database.open(mContext);
        // Initialize the server API manager
        mServerAPI = new ServerAPI(mContext, apiKey, baseUrl);
        // Initialize region monitor
        mRegionMonitor = new BootstrapBeaconsMonitor(mContext, mDatabase, mServerAPI, this);
        // Get a User ID unique (hopefully)
        mDeviceId = Utils.getUniqueID(app);
        mHandler = new Handler();
        // Runs before the regions are read, so when the key or URL has changed the cleared table
        // yields an empty list and launch fetches fresh regions.
        saveFingerprint(apiKey, baseUrl);
        mRegions = mDatabase.getAll(MonitoringRegion.class);
    }

    private void launch() {
        // Cached regions are used as they are, with no server request; an empty table, as on a
        // first run or after a fingerprint change, triggers a fetch.
        if (mRegions.isEmpty()) {
            fetchRegionsThenStartMonitoring();
        } else {
            startMonitoring();
        }
    }

    private void fetchRegionsThenStartMonitoring() {
        Log("FETCHING REGIONS-STARTED");
        // Fetch regions in background
        mServerAPI.fetchRegions(new ResponseListener<MonitoringRegion[]>() {
            @Override
            public void onResponse(int responseCode, MonitoringRegion[] model) {
                setRegions(model);
                startMonitoring();
                Log("Regions were fetched: " + model.length);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure monitoring is not started in this run, and nothing here retries the
                // fetch.
                Log("ERR Fetching regions");
            }
        });
    }

    private void setRegions(MonitoringRegion[] regions) {
        // Arrays.asList gives a fixed-size list backed by the server's array; the same list is
        // persisted so the next launch can skip the fetch.
        mRegions = Arrays.asList(regions);
        mDatabase.set(MonitoringRegion.class, mRegions);

        // DEBUGGING
        for (MonitoringRegion cur : mRegions) {
            // Passes false so these per-region lines go only to the debug log and never to a
            // toast.
            Log(false, String.format("uuid=%s, major=%d", cur.getUuid(), cur.getMajor()));
        }
    }

    public void updateMetadata(HashMap<String, Object> metadata, ResponseListener<Void> onSuccess, Response.ErrorListener onError) {
        mServerAPI.setMetadata(metadata, mDeviceId, onSuccess, onError);
    }

    public void startMonitoring() {
        // Each region matches one uuid and major with a null minor, which AltBeacon treats as any
        // minor; its unique id joins both, so major 7 gives an id ending in ":7". The set drops
        // regions equal to one already added before the rest are handed on as a list.
        Set<Region> set = new HashSet<>(mRegions.size());
        for (MonitoringRegion cur : mRegions) {
            Identifier uuid = Identifier.parse(cur.getUuid());
            Identifier major = Identifier.fromInt(cur.getMajor());
            // Create a new region identified by uuid and major
            set.add(new Region(uuid + ":" + major, uuid, major, null));
        }

        mRegionMonitor.startMonitoring(new ArrayList<>(set));
    }

    @Override
    public void onBeaconDiscovered(Beacon beacon) {
        Log("EnterRegion: " + beacon);
        // Failures are only logged; the check-in is not retried or queued.
        mServerAPI.checkIn(beacon, mDeviceId, new ResponseListener<Void>() {
            @Override
            public void onResponse(int responseCode, Void model) {
                Log("Checkin request Succeeded");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log("Checkin request Failed: " + error.getClass());
            }
        });
    }

    @Override
    public void onBeaconLost(Beacon beacon, boolean impliedCheckout) {
        Log("ExitRegion: " + beacon);
        // impliedCheckout from the monitor is forwarded unchanged to the server call.
        mServerAPI.checkOut(beacon, mDeviceId, impliedCheckout, new ResponseListener<Void>() {
            @Override
            public void onResponse(int responseCode, Void model) {
                Log("Checkout request Succeeded");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log("Checkout request Failed: " + error.getClass());
            }
        });
    }

    @Override
    public void onTagsChanged(TagsChangedSet previousTags, TagsChangedSet currentTags) {
        // One notification object is built and shared by all listeners.
        final BeaconNotificationObject beaconNotificationObject = new BeaconNotificationObject(previousTags, currentTags);

        for (final AlderixListener cur : mListeners) {
            // Each call is posted rather than made directly, so listeners run on the handler's
            // thread, not on the thread that reported the change.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    cur.didChangeTagsSet(beaconNotificationObject);
                }
            });
        }
    }

    private void saveFingerprint(String apiKey, String baseUrl) {
        // equals is called on the new hash, so a missing stored value simply counts as a change.
        String old = InternalCache.getConfigFingerprint();
        String newHash = generateFingerprint(apiKey, baseUrl);

        // If the user changes credentials between two (successfully) runs of the SDK, then his regions must be removed
        if (!newHash.equals(old)) {
            Log.d(TAG, "CLEARING CACHE");
            mDatabase.clear(MonitoringRegion.class);
            // Both the region table and the whole InternalCache are cleared before the new hash is
            // stored.
            InternalCache.clearAll();
        }
        InternalCache.setConfigHash(newHash);
    }

    /**
     * Generate the fingerprint hash.
     */
    private String generateFingerprint(String apiKey, String baseUrl) {
        try {
            // A 64-byte SHA-512 digest of apiKey, a dash and baseUrl, Base64 encoded without line
            // breaks, yields an 88-character string; changing either input changes it.
            MessageDigest digester = MessageDigest.getInstance("SHA-512");
            byte[] fingerprint = digester.digest((apiKey + "-" + baseUrl).getBytes("UTF-8"));
            byte[] finalFingerprint = Base64.encode(fingerprint, Base64.NO_WRAP);
            return new String(finalFingerprint, "UTF-8");
        } catch (NoSuchAlgorithmException e) {
            Log.wtf(TAG, "SHA-512 Algorithm is not supported", e);
        } catch (UnsupportedEncodingException e) {
            Log.wtf(TAG, "UTF-8 encoding is not supported", e);
        }
        // Reached only when SHA-512 or UTF-8 is unavailable, after the wtf log in the matching
        // catch.
        throw new RuntimeException("System is corrupted, cannot proceed");
    }

    static void Log(String msg) {
        // The one-argument form also shows a toast when logging is on.
        Log(true, msg);
    }

    static void Log(boolean toast, String msg) {
        if (isLoggingEnabled()) {
            Log.d(TAG, msg);
            if (toast) {
                Toast.makeText(instance.mContext, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Implemented by apps to hear tag changes; called on the handler's thread with an object
     * carrying the previous and current tag sets.
     */
    public interface AlderixListener {

        void didChangeTagsSet(BeaconNotificationObject beaconNotificationObject);
    }

    public interface CompletionHandler {
        void onUpdateCompleted(boolean success, Exception error);
    }
}
