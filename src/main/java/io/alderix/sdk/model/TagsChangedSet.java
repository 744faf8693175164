/*
 * A timestamp plus a mutable set of tag strings; the copy constructor makes an independent
 * snapshot of an earlier state.
 */
package io.alderix.sdk.model;

import java.util.HashSet;
import java.util.Set;

/**
 * The combined tags around the user at one moment.
 */
public class TagsChangedSet {
    private final long timestamp;
    /**
     * Callers add tags through getTags, so copy the set first whenever the previous state must be
     * kept.
     */
    private final Set<String> tags;

    public TagsChangedSet(long timestamp) {
        this.timestamp = timestamp;
        this.tags = new HashSet<>();
    }

    public TagsChangedSet(TagsChangedSet other) {
        this.timestamp = other.timestamp;
        // A fresh HashSet, so later additions to either set don't show up in the other.
        this.tags = new HashSet<>(other.tags);
    }

    public Set<String> getTags() {
        return tags;
    }
}
