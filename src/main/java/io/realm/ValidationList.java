package io.realm;

import java.util.Arrays;
import java.util.List;

/**
 * Simple names of the model classes that have generated proxy classes.
 */
public class ValidationList {

    /**
     * Names are simple, not qualified; the list is fixed-size.
     */
    public static List<String> getProxyClasses() {
        return Arrays.asList(
                "MonitoringRegion",
                "PersistentBeacon");
    }
}
