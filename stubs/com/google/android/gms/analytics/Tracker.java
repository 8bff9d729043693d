// Stand-in for Google Play services' analytics Tracker: sends nowhere; each hit is logged as one
// line through Log.i with the tag "Tracker", e.g. "&t=screenview &cd=Home Screen" or
// "&t=event &ec=service &ea=error &el=device-register &ev=503". Fields given to set() (and the
// screen name, as &cd) are kept and included in later hits.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    public static final String LOG_TAG = "Tracker";

    private final Map<String, String> fields = new LinkedHashMap<>();

    public synchronized void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /** Logs the hit type, then the screen name, then the hit's parameters, then kept fields. */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> all = new LinkedHashMap<>();
        if (hit.containsKey("&t")) {
            all.put("&t", hit.get("&t"));
        }
        if (fields.containsKey("&cd")) {
            all.put("&cd", fields.get("&cd"));
        }
        all.putAll(hit);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (!all.containsKey(field.getKey())) {
                all.put(field.getKey(), field.getValue());
            }
        }
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> param : all.entrySet()) {
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(param.getKey()).append('=').append(param.getValue());
        }
        Log.i(LOG_TAG, line.toString());
    }
}
