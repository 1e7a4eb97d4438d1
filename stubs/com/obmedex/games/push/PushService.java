package com.obmedex.games.push;

import android.content.Context;

import com.qihoo.utils.LogUtils;

/**
 * Stand-in for the push SDK's service (no push server here): init keeps the application context
 * and connects to nothing, so no message ever arrives.
 */
public class PushService {

    private Context context;

    public void init(Context context) {
        this.context = context;
        LogUtils.d("PushService", "push stand-in started, no push server");
    }
}
