// Stand-in for the Alibaba cloud push SDK (not served): the screen a tapped push notification
// opens. Its intent's string extras "title", "content" and "ext" (a JSON object text; each value
// becomes a string in the map) become onSysNoticeOpened(title, content, extMap).
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onSysNoticeOpened(PushExtras.get(getIntent(), PushExtras.TITLE),
                PushExtras.get(getIntent(), PushExtras.CONTENT), PushExtras.extMap(getIntent()));
    }

    protected abstract void onSysNoticeOpened(String title, String content, Map<String, String> extMap);
}
