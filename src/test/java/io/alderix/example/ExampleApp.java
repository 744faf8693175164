package io.alderix.example;

import android.app.Application;

import io.alderix.sdk.AldeRixSDKManager;

import java.util.HashMap;

/**
 * An app that uses the SDK: turns logging on, starts the SDK against its backend, prints each
 * change of the tags around the user and updates its metadata.
 */
public class ExampleApp extends Application {
    /** The setting (a system property) with the backend's URL; without it the SDK's default is used. */
    public static final String BASE_URL_SETTING = "alderix.baseUrl";
    public static final String API_KEY = "demo-key";

    @Override
    public void onCreate() {
        super.onCreate();
        // Turned on before initialize, so messages logged during start-up are shown too.
        AldeRixSDKManager.setLoggingEnabled(this, true);
        // When the property is not set, null goes in as the base URL and, as the setting's comment
        // says, the SDK uses its default.
        AldeRixSDKManager.initialize(this, API_KEY, System.getProperty(BASE_URL_SETTING));
        // Called with previous and current tags each time the combined tags change.
        AldeRixSDKManager.addListener(change -> System.out.println("Tags changed: "
                + change.getPreviousTags().getTags() + " -> " + change.getCurrentTags().getTags()));

        HashMap<String, Object> metadata = new HashMap<>();
        metadata.put("plan", "gold");
        // The callback gets true with a null error on success, and false with the error on
        // failure.
        AldeRixSDKManager.updateMetadata(metadata, (success, error) ->
                System.out.println("Metadata updated: " + success + (error == null ? "" : " " + error)));
    }
}
