// Stand-in for the maker's common_utils library, which can't be had here: only what the tracker uses.
package com.cv.media.lib.common_utils.appstat.features;

public interface IAppFeatures {

    enum AppStat {
        Foreground,
        Background
    }
}
