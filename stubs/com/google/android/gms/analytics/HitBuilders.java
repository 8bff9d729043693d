// Stand-in for Google Play services' HitBuilders: build a hit as a map of measurement parameters
// (&t hit type, &ec/&ea/&el/&ev for events).
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new LinkedHashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new LinkedHashMap<>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("&ev", String.valueOf(value));
            return this;
        }

        public Map<String, String> build() {
            // Returns a copy, so later setter calls do not change maps already built, and keeps
            // parameters in the order they were set, which the Tracker's log line follows. Play
            // services' HitBuilders builds an unordered HashMap instead.
            return new LinkedHashMap<>(hit);
        }
    }
}
