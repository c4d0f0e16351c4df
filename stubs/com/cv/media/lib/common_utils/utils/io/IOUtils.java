// Stand-in for the maker's common_utils library, which can't be had here: only what the tracker uses.
package com.cv.media.lib.common_utils.utils.io;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
