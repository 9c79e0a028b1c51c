// Stand-in for the Alibaba cloud push SDK (not served): reads the extras of an intent that
// delivers a push (see MessageReceiver).
package com.alibaba.sdk.android.push;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class PushExtras {
    static final String TYPE = "push_type";
    static final String TITLE = "title";
    static final String CONTENT = "content";
    static final String EXT = "ext";
    static final String MSG_ID = "msg_id";

    private PushExtras() {
    }

    static String get(Intent intent, String key) {
        return intent == null ? null : intent.getStringExtra(key);
    }

    /** "ext" as a map: a JSON object whose values are kept as strings (objects as JSON text). */
    static Map<String, String> extMap(Intent intent) {
        Map<String, String> map = new HashMap<>();
        String ext = get(intent, EXT);
        if (ext == null || ext.isEmpty()) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(ext);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, json.get(key).toString());
            }
        } catch (JSONException e) {
            android.util.Log.w("PushExtras", "ext is not a JSON object: " + ext);
        }
        return map;
    }
}
