// Stand-in for the maker's common_utils library, which can't be had here: only what the tracker uses.
package com.cv.media.lib.common_utils.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

    // One background thread, so tasks run in the order they are handed in.
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
