/*
 * Marker for proxied tracking APIs; a TrackEnum argument is sent as its getValue() result.
 */
package com.cv.media.lib.tracker;

public interface Tracking {

    interface TrackEnum {
        Object getValue();
    }
}
