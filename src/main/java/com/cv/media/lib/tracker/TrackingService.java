/*
 * Turns calls on Tracking interfaces into metric events through dynamic proxies. get caches one
 * proxy per interface; only the class given to setWorkingTrackingAPI gets the real handler, any
 * other gets a stub whose calls do nothing. The real handler parses a method's annotations once,
 * builds a params map from keyed arguments and fixed pairs, then either sends it to MetricManager
 * at once or, for pending events, appends it to a serialized list in the cache directory. Stored
 * requests are flushed on a background thread; init must run before any pending event, since the
 * file path needs its context.
 */
package com.cv.media.lib.tracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;

import com.cv.media.lib.common_utils.appstat.features.IAppFeatures;
import com.cv.media.lib.common_utils.async.ThreadUtils;
import com.cv.media.lib.common_utils.utils.io.IOUtils;
import com.cv.media.lib.metric.data.MetricData;
import com.cv.media.lib.metric.manager.MetricManager;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackingService{

    /**
     * Only the Foreground state triggers a flush, and only of WHEN_APP_START requests; every other
     * state is ignored.
     */
    final static Consumer<IAppFeatures.AppStat> appStatConsumer = (appStat -> {
        if (appStat == IAppFeatures.AppStat.Foreground) {
            dispatch(PendingStrategy.WHEN_APP_START);
        }
    });

    /**
     * One proxy per interface, keyed by the Class hashCode and kept for the life of the process;
     * reached only through the synchronized get.
     */
    private static final SparseArray<Tracking> mTrackings = new SparseArray<>();

    /**
     * Application context set by init; pendingTracksStoreFile dereferences it, so storing a
     * pending event before init fails.
     */
    @SuppressLint("StaticFieldLeak")
    protected static Context context;

    /**
     * Null until setWorkingTrackingAPI is called, in which case every interface gets the stub
     * handler.
     */
    private static Class<?> workingTrackingAPIClz;

    /**
     * Keeps the application context for the pending file and lets each switch to foreground flush.
     */
    public static void init(Context context, Observable<IAppFeatures.AppStat> appStats) {
        TrackingService.context = context.getApplicationContext();
        appStats.subscribe(appStatConsumer);
    }

    /**
     * Call this before the first get of that interface: a proxy already cached with the stub keeps
     * it.
     */
    public static void setWorkingTrackingAPI(Class<?> track) {
        workingTrackingAPIClz = track;
    }

    /**
     * Example: with the working class set to A, get(A.class) returns a proxy that records events,
     * while get(B.class) returns one whose methods just return null; later calls for either return
     * the cached proxy.
     */
    public static synchronized <T extends Tracking> T get(Class<T> tracking) {
        Tracking trackingInstance = mTrackings.get(tracking.hashCode());

        if (trackingInstance == null) {
            if (tracking != workingTrackingAPIClz) {
                trackingInstance = (T) Proxy.newProxyInstance(tracking.getClassLoader(),
                    new Class[]{tracking}, new TrackingInvocationHandlerStub());
            } else {
                trackingInstance = (T) Proxy.newProxyInstance(tracking.getClassLoader(),
                    new Class[]{tracking}, new TrackingInvocationHandler());
            }
            mTrackings.put(tracking.hashCode(), trackingInstance);
        }
        return (T) trackingInstance;
    }

    /**
     * Resolves to cacheDir/tracking/pending_tracks; the directory itself is created only when the
     * first request is saved.
     */
    static File pendingTracksStoreFile() {
        File tracksDir = new File(context.getCacheDir(), "tracking");
        return new File(tracksDir, "pending_tracks");
    }

    /**
     * The save runs on the caller's thread, not through ThreadUtils, so the request is on disk
     * before the IMMEDIATE flush is queued; WHEN_APP_START requests wait for the next foreground.
     */
    static void saveMetricRequest(MetricRequest request) {
        SaveMetricRequestRunnable task = new SaveMetricRequestRunnable(
            request, pendingTracksStoreFile());
        task.run();
        if (request.strategy == PendingStrategy.IMMEDIATE) {
            dispatch(PendingStrategy.IMMEDIATE);
        }
    }

    /**
     * Sends the stored requests of the given strategy on a background thread: IMMEDIATE ones right
     * after they are saved, WHEN_APP_START ones on each switch to foreground.
     */
    private static void dispatch(PendingStrategy strategy) {
        ProcessMetricRequestRunnable task = new ProcessMetricRequestRunnable(
            pendingTracksStoreFile(), strategy);
        ThreadUtils.execute(task);
    }

    /**
     * Stored in a serialized list, so every param value must be serializable for the write to
     * succeed.
     */
    static class MetricRequest implements Serializable {
        PendingStrategy strategy;
        String action;
        Map<String, Object> params;
    }

    //存储MetricRequest文件任务
    static class SaveMetricRequestRunnable implements Runnable {
        MetricRequest request;
        File dest;
        public SaveMetricRequestRunnable(MetricRequest request, File dest) {
            this.request = request;
            this.dest = dest;
        }

        /**
         * Reads the whole stored list, appends one request and rewrites the file with the full
         * list.
         */
        @Override
        public void run() {
            // Same lock as the flush task and the static get, so a save and a flush never
            // interleave on the file.
            synchronized (TrackingService.class) {
                FileInputStream fileIn = null;
                ObjectInputStream in = null;
                ObjectOutputStream out = null;
                try {
                    // Creates the tracking directory on first use; an existing directory is left
                    // as is.
                    dest.getParentFile().mkdirs();
                    ArrayList<MetricRequest> requests = null;
                    if (!dest.exists()) {
                        dest.createNewFile();
                    }

                    // A new empty file has no object to read, so readObject throws and the catch
                    // starts an empty list; a corrupt or unreadable file is handled the same way
                    // and its old content is dropped.
                    try {
                        fileIn = new FileInputStream(dest);
                        in = new ObjectInputStream(fileIn);
                        requests = (ArrayList<MetricRequest>) in.readObject();
                    } catch (Exception e) {
                        requests = new ArrayList<MetricRequest>();
                    }
                    requests.add(request);
                    // Opening the output truncates the file, so this happens only after the old
                    // list has been read into memory.
                    out = new ObjectOutputStream(new FileOutputStream(dest));
                    out.writeObject(requests);
                } catch (Exception e) {
                   e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(fileIn);
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
            }
        }
    }

    //发送先前存储的MetricRequest文件任务
    static class ProcessMetricRequestRunnable implements Runnable {
        File source;
        PendingStrategy strategy;
        public ProcessMetricRequestRunnable(File source, PendingStrategy strategy) {
            this.source = source;
            this.strategy = strategy;
        }

        @Override
        public void run() {
            // No file means nothing was ever saved, so there is nothing to send.
            if (!source.exists()) {
                return;
            }

            synchronized (TrackingService.class) {
                FileInputStream fileIn = null;
                ObjectInputStream in = null;
                ObjectOutputStream out = null;
                try {
                    fileIn = new FileInputStream(source);
                    in = new ObjectInputStream(fileIn);
                    ArrayList<MetricRequest> requests = (ArrayList<MetricRequest>) in.readObject();

                    // Must come after readObject: opening the output stream empties the file, and
                    // opening it first would leave nothing to read.
                    out = new ObjectOutputStream(new FileOutputStream(source));
                    //send metric request and remove if sent
                    if (requests != null) {
                        for (int i = 0; i < requests.size(); i++) {
                            MetricRequest request = requests.get(i);
                            // Requests of the other strategy stay in the list for their own flush.
                            if (request.strategy == strategy) {
                                MetricData data = new MetricData.Builder()
                                    .put(request.params)
                                    .build();
                                MetricManager.getInstance().put(
                                    MetricManager.MetricKey.APP, request.action, data, false);
                                // After removal the next element shifts into slot i, so i is
                                // stepped back to avoid skipping it. Example: [A IMMEDIATE, B
                                // IMMEDIATE, C WHEN_APP_START] flushed with IMMEDIATE sends A and
                                // B, and [C] remains.
                                requests.remove(i);
                                i--;
                            }
                        }
                    }
                    // Writes back only the unsent requests, an empty list when all were sent.
                    out.writeObject(requests);
                } catch (Exception e) {
                   e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(fileIn);
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
            }
        }
    }

    /**
     * Annotation data of one method, built on its first call; argNames has one entry per
     * parameter, null for a parameter without a key.
     */
    static class MethodInfoCache {
        String action;
        boolean isPending;
        PendingStrategy strategy;
        List<String> argNames = new ArrayList<>();
        Map<String, Object> defaultParams = new HashMap<>();
    }

    /**
     * Every call returns null, so events on any interface other than the working one are dropped.
     */
    static class TrackingInvocationHandlerStub implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return null;
        }
    }

    /**
     * One handler per proxy; invoke is synchronized, so building and reading methodCaches happen
     * one call at a time.
     */
    static class TrackingInvocationHandler implements InvocationHandler {
        SparseArray<MethodInfoCache> methodCaches = new SparseArray<>();
        @Override
        public synchronized Object invoke(Object proxy, Method method, Object[] args) {
            // First call of a method parses its annotations; later calls reuse the cached result.
            MethodInfoCache methodInfoCache = methodCaches.get(method.hashCode());
            if (methodInfoCache == null) {
                methodInfoCache = new MethodInfoCache();
                // Without a TrackEvent annotation the action stays null and isPending false, so
                // the call goes to sendAppMetric with a null action.
                Annotation[] annotations = method.getDeclaredAnnotations();
                for (Annotation annotation : annotations) {
                    if (annotation instanceof TrackEvent) {
                        methodInfoCache.action = ((TrackEvent) annotation).action();
                        methodInfoCache.isPending = ((TrackEvent) annotation).isPending();
                        methodInfoCache.strategy = ((TrackEvent) annotation).strategy();
                    } else if (annotation instanceof TrackEventParam) {
                        methodInfoCache.defaultParams.put(
                            ((TrackEventParam) annotation).key(),
                            ((TrackEventParam) annotation).value());
                    }
                }
                Annotation[][] parametersAnnotations = method.getParameterAnnotations();
                for (int i = 0; i < parametersAnnotations.length; i++) {
                    // Each parameter carries at most one annotation.
                    assert parametersAnnotations[i].length <= 1;
                    // One name per argument, in order, so a name's position matches its argument's
                    // position; an argument without a key gets null and is skipped.
                    if (parametersAnnotations[i].length > 0
                        && parametersAnnotations[i][0] instanceof TrackEventParamKey) {
                        methodInfoCache.argNames.add(
                            ((TrackEventParamKey) parametersAnnotations[i][0]).value());
                    } else {
                        methodInfoCache.argNames.add(null);
                    }
                }
                methodCaches.put(method.hashCode(), methodInfoCache);
            }

            String action = methodInfoCache.action;
            assert action != null;

            HashMap<String, Object> params = new HashMap<>();
            // Pairs argNames with args by position.
            for (int i = 0; i < methodInfoCache.argNames.size(); i++) {
                if (methodInfoCache.argNames.get(i) == null) {
                    continue;
                }
                Object v = args[i];
                // Long, Integer, Double, List and null pass through unchanged; any other value
                // becomes its String.valueOf text, so a Boolean true is sent as "true" and a Float
                // 1.5f as "1.5".
                if ((v instanceof Tracking.TrackEnum)) {
                    v = ((Tracking.TrackEnum) v).getValue();
                } else if (!(v instanceof Long)
                    && !(v instanceof Integer)
                    && !(v instanceof Double)
                    && !(v instanceof List)
                    && v != null) {
                    v = String.valueOf(v);
                }
                params.put(methodInfoCache.argNames.get(i), v);
            }
            // Added after the arguments, so a TrackEventParam pair overwrites an argument value
            // under the same key.
            params.putAll(methodInfoCache.defaultParams);

            if (methodInfoCache.isPending) {
                // The APP chain snapshot is taken now, so the stored request carries the common
                // values current at the call, not at send time; these entries overwrite same-named
                // argument and fixed params.
                Map<String, Object> commonParams = MetricManager.getInstance()
                    .getChainSnapshot(MetricManager.MetricKey.APP)
                    .value();
                for (Map.Entry<String, Object> entry : commonParams.entrySet()) {
                    Object v = entry.getValue();
                    // Same conversion as for arguments, so stored values are limited to the same
                    // few types.
                    if ((v instanceof Tracking.TrackEnum)) {
                        v = ((Tracking.TrackEnum) v).getValue();
                    } else if (!(v instanceof Long)
                        && !(v instanceof Integer)
                        && !(v instanceof Double)
                        && !(v instanceof List)
                        && v != null) {
                        v = String.valueOf(v);
                    }
                    params.put(entry.getKey(), v);
                }
                // saveMetricRequest writes the request to disk under the class lock before this
                // call returns.
                MetricRequest request = new MetricRequest();
                request.action = action;
                request.params = params;
                request.strategy = methodInfoCache.strategy;
                saveMetricRequest(request);
            } else {
                // Not pending: sent at once with only the argument and fixed params built above,
                // nothing is stored.
                MetricManager.getInstance().sendAppMetric(action, params);
            }
            return null;
        }
    }
}
