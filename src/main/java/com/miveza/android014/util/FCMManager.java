package com.miveza.android014.util;

import android.content.Context;
import android.os.Handler;

/**
 * Holds the main-thread handler on which FCMReceiver shows its toasts.
 */
public class FCMManager {
    // メインスレッドのハンドラ
    private static Handler mHandler;

    // 初期化
    public static void initialize(Context context, Handler handler) {
        mHandler = handler;
        FCMReceiver.initialize(context);
    }

    public static Handler getHandler() {
        return mHandler;
    }
}
