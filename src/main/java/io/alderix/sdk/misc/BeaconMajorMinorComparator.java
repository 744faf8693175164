/*
 * Sorts beacons ascending by major and breaks ties by minor, so 200:2 comes before 200:10 and
 * after 100:99.
 */
package io.alderix.sdk.misc;

import io.alderix.sdk.model.Beacon;

import java.util.Comparator;

/**
 * Orders beacons by major, then minor.
 */
public class BeaconMajorMinorComparator implements Comparator<Beacon> {
    @Override
    public int compare(Beacon a, Beacon b) {
        int byMajor = Integer.compare(a.getMajor(), b.getMajor());
        return byMajor != 0 ? byMajor : Integer.compare(a.getMinor(), b.getMinor());
    }
}
