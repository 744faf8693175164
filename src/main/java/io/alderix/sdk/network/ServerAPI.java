/*
 * Builds each backend call as a GsonRequest and adds it to one Volley queue created per instance.
 * Every call goes through send, which joins the base URL and path and attaches a single X-Api-Key
 * header. The region and nearby-beacon lookups are GETs whose JSON arrays come back as model
 * arrays. Check-in, check-out and metadata are POSTs with a JSON body and a Void reply type, so
 * their listeners get the status code and a null model.
 */
package io.alderix.sdk.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import io.alderix.sdk.model.Beacon;
import io.alderix.sdk.model.TaggedBeacon;
import io.alderix.sdk.model.persist.MonitoringRegion;
import io.alderix.sdk.network.library.GsonRequest;
import io.alderix.sdk.network.library.ResponseListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's calls to its backend. Every request carries the api key.
 */
public class ServerAPI {
    private final RequestQueue mQueue;
    private final String mBaseUrl;
    private final Map<String, String> mHeaders;

    public ServerAPI(Context context, String apiKey, String baseUrl) {
        mQueue = Volley.newRequestQueue(context);
        mBaseUrl = baseUrl;
        // singletonMap is immutable, so the header can't change after construction, and every
        // request shares this one map.
        mHeaders = Collections.singletonMap("X-Api-Key", apiKey);
    }

    public void fetchRegions(ResponseListener<MonitoringRegion[]> listener, Response.ErrorListener errorListener) {
        // Expects a JSON array of region objects, each with uuid and major.
        send(Request.Method.GET, "/regions", null, MonitoringRegion[].class, listener, errorListener);
    }

    public void getBeaconsAround(int major, int minor, int radius,
                                 ResponseListener<TaggedBeacon[]> listener, Response.ErrorListener errorListener) {
        // Values are appended unencoded, which is enough for ints. For example, 200, 3 and 50 give
        // /beacons/around?major=200&minor=3&radius=50.
        String path = "/beacons/around?major=" + major + "&minor=" + minor + "&radius=" + radius;
        send(Request.Method.GET, path, null, TaggedBeacon[].class, listener, errorListener);
    }

    public void checkIn(Beacon beacon, String device,
                        ResponseListener<Void> listener, Response.ErrorListener errorListener) {
        // The body holds device, uuid, major and minor.
        send(Request.Method.POST, "/checkin", beaconBody(beacon, device), Void.class, listener, errorListener);
    }

    public void checkOut(Beacon beacon, String device, boolean implied,
                         ResponseListener<Void> listener, Response.ErrorListener errorListener) {
        Map<String, Object> body = beaconBody(beacon, device);
        // Adds the implied flag after the four beacon fields.
        body.put("implied", implied);
        send(Request.Method.POST, "/checkout", body, Void.class, listener, errorListener);
    }

    public void setMetadata(HashMap<String, Object> metadata, String device,
                            ResponseListener<Void> listener, Response.ErrorListener errorListener) {
        // LinkedHashMap keeps the insertion order in the serialized JSON, so device comes first
        // and metadata nests below it as an object.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("device", device);
        body.put("metadata", metadata);
        send(Request.Method.POST, "/metadata", body, Void.class, listener, errorListener);
    }

    private static Map<String, Object> beaconBody(Beacon beacon, String device) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("device", device);
        body.put("uuid", beacon.getUuid());
        body.put("major", beacon.getMajor());
        body.put("minor", beacon.getMinor());
        return body;
    }

    private <T> void send(int method, String path, Object body, Class<T> type,
                          ResponseListener<T> listener, Response.ErrorListener errorListener) {
        // Joins the URL by plain concatenation, so a base ending in /api and the path /regions
        // give .../api/regions.
        mQueue.add(new GsonRequest<>(method, mBaseUrl + path, mHeaders, body, type, listener, errorListener));
    }
}
