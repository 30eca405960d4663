// Stand-in for the maio ad SDK, which cannot be had here. It shows no ad: init reports success at
// once, and show plays a stand-in ad through to its end, not skipped.
package jp.obvanex.sdk.android;

import android.app.Activity;
import android.util.Log;

public class MaioAds {

    private static final String TAG = "MaioAds";
    private static MaioAdsListenerInterface listener;

    public static void init(Activity activity, String mediaId, MaioAdsListenerInterface listener) {
        Log.d(TAG, "init " + mediaId);
        MaioAds.listener = listener;
        listener.onInitialized();
    }

    public static void show(String zoneId) {
        Log.d(TAG, "show " + zoneId);
        listener.onOpenAd(zoneId);
        listener.onStartedAd(zoneId);
        listener.onFinishedAd(0, false, 0, zoneId);
        listener.onClosedAd(zoneId);
    }
}
