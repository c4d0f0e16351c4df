// Stand-in for the maker's metric library, which can't be had here: only what the tracker uses.
// The real one uploads metrics to the maker's server; this one writes each metric as one line in
// the Android log under the tag MetricManager: key, action and params sorted by name.
package com.cv.media.lib.metric.manager;

import android.util.Log;

import com.cv.media.lib.metric.data.MetricData;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MetricManager {

    public enum MetricKey {
        APP
    }

    private static final MetricManager INSTANCE = new MetricManager();

    // The common params of each key, added to its metrics.
    private final Map<MetricKey, Map<String, Object>> chains = new EnumMap<>(MetricKey.class);

    public static MetricManager getInstance() {
        return INSTANCE;
    }

    // Filled by the host app; called only by the example and the tests.
    public synchronized void putChainParam(MetricKey key, String name, Object value) {
        chain(key).put(name, value);
    }

    public synchronized MetricData getChainSnapshot(MetricKey key) {
        return new MetricData.Builder().put(chain(key)).build();
    }

    // withChain adds the key's current chain, which overwrites params of the same name.
    public synchronized void put(MetricKey key, String action, MetricData data, boolean withChain) {
        Map<String, Object> params = new TreeMap<>(data.value());
        if (withChain) {
            params.putAll(chain(key));
        }
        Log.i("MetricManager", key + " " + action + " " + params);
    }

    public void sendAppMetric(String action, Map<String, Object> params) {
        put(MetricKey.APP, action, new MetricData.Builder().put(params).build(), true);
    }

    private Map<String, Object> chain(MetricKey key) {
        return chains.computeIfAbsent(key, k -> new HashMap<>());
    }
}
