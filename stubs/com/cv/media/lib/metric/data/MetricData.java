// Stand-in for the maker's metric library, which can't be had here: only what the tracker uses.
package com.cv.media.lib.metric.data;

import java.util.HashMap;
import java.util.Map;

public class MetricData {

    private final Map<String, Object> value;

    private MetricData(Map<String, Object> value) {
        this.value = value;
    }

    public Map<String, Object> value() {
        return value;
    }

    public static class Builder {

        private final Map<String, Object> params = new HashMap<>();

        public Builder put(Map<String, Object> params) {
            this.params.putAll(params);
            return this;
        }

        public MetricData build() {
            return new MetricData(new HashMap<>(params));
        }
    }
}
