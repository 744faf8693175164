package io.alderix.sdk.model;

/**
 * What an app's listener receives when the tags around the user change.
 */
public class BeaconNotificationObject {
    private final TagsChangedSet previousTags;
    private final TagsChangedSet currentTags;

    /**
     * Both sets are kept as passed, not copied; in the first change after start the previous set
     * is empty.
     */
    public BeaconNotificationObject(TagsChangedSet previousTags, TagsChangedSet currentTags) {
        this.previousTags = previousTags;
        this.currentTags = currentTags;
    }

    public TagsChangedSet getPreviousTags() {
        return previousTags;
    }

    public TagsChangedSet getCurrentTags() {
        return currentTags;
    }
}
