/*
 * Adapts the MaioAds SDK to the Google rewarded-video mediation adapter interface. initialize
 * stores the mediation listener, reads the media and zone ids from the server parameter bundle,
 * and starts MaioAds with this object as its listener. MaioAds then calls back into the listener
 * methods here, and most of them forward the event to the stored mediation listener. showVideo
 * relies on the zone id set during initialize, so initialize must run first.
 */
package jp.obvanex.sdk.android.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;

import jp.obvanex.sdk.android.FailNotificationReason;
import jp.obvanex.sdk.android.MaioAds;
import jp.obvanex.sdk.android.MaioAdsListenerInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class MaioAdapter implements MediationRewardedVideoAdAdapter
        , MaioAdsListenerInterface {

    /**
     * Set to true only by onInitialized, so it stays false until MaioAds reports success;
     * initialize uses it to avoid starting MaioAds again.
     */
    private boolean initialized;
    /**
     * Null until initialize runs, which is why every forwarding callback checks it first.
     */
    private MediationRewardedVideoAdListener mediationRewardedVideoAdListener;
    private String mediaId;
    private String zoneId;

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void initialize(Context context, MediationAdRequest mediationAdRequest, String s, MediationRewardedVideoAdListener mediationRewardedVideoAdListener, Bundle bundle, Bundle bundle1) {
        this.mediationRewardedVideoAdListener = mediationRewardedVideoAdListener;

        // The parameters are parsed before init because init needs mediaId.
        loadServerParameters(bundle);

        if (!isInitialized()) {
            // The cast means the context passed to initialize must be an Activity, or a
            // ClassCastException is thrown here.
            MaioAds.init((Activity) context, this.mediaId, this);
        }
    }

    private void loadServerParameters(Bundle bundle) {
        // For a parameter of {"mediaId":"m","zoneId":"z"}, mediaId becomes "m" and zoneId becomes
        // "z"; optString yields "" for a missing key.
        String parameter = bundle.getString("parameter");

        try {
            JSONObject jsonObject = new JSONObject(parameter);

            this.mediaId = jsonObject.optString("mediaId");
            this.zoneId = jsonObject.optString("zoneId");

        } catch (JSONException e) {
            Log.w("MaioAdapter Error", "jsonからmediaid/zoneId 取得できなかった");

            // A value that is not JSON is used whole as the media id, and zoneId keeps its earlier
            // value, which is null on a first call.
            this.mediaId = parameter;
        }

    }

    @Override
    public void loadAd(MediationAdRequest mediationAdRequest, Bundle bundle, Bundle bundle1) {
    }

    @Override
    public void showVideo() {
        // Shows the zone parsed in the most recent initialize call.
        MaioAds.show(zoneId);
    }

    @Override
    public void onInitialized() {
        // The flag is set before notifying, so isInitialized already returns true inside the
        // listener callback.
        this.initialized = true;
        if (mediationRewardedVideoAdListener != null) {
            mediationRewardedVideoAdListener.onInitializationSucceeded(this);
        }
    }

    @Override
    public void onChangedCanShow(String s, boolean b) {

    }

    @Override
    public void onOpenAd(String s) {
        if (mediationRewardedVideoAdListener != null) {
            mediationRewardedVideoAdListener.onAdOpened(this);
        }
    }

    @Override
    public void onStartedAd(String s) {
        if (mediationRewardedVideoAdListener != null) {
            mediationRewardedVideoAdListener.onVideoStarted(this);
        }
    }

    @Override
    public void onFinishedAd(int i, boolean skipped, int i1, String s) {
        // A reward is granted only when the ad was not skipped, and it is always type "" and
        // amount 1.
        if (!skipped) {
            if (mediationRewardedVideoAdListener != null) {
                mediationRewardedVideoAdListener.onRewarded(this, new MaioReward("", 1));
            }
        }
    }

    @Override
    public void onClosedAd(String s) {
        if (mediationRewardedVideoAdListener != null) {
            mediationRewardedVideoAdListener.onAdClosed(this);
        }
    }

    @Override
    public void onClickedAd(String s) {
        if (mediationRewardedVideoAdListener != null) {
            mediationRewardedVideoAdListener.onAdClicked(this);
            // Each click is also reported as leaving the application.
            mediationRewardedVideoAdListener.onAdLeftApplication(this);
        }
    }

    @Override
    public void onFailed(FailNotificationReason failNotificationReason, String s) {

    }

    /**
     * Holds a fixed type and amount, passed to the mediation listener as the reward.
     */
    private class MaioReward implements RewardItem {
        private final String type;
        private final int amount;

        public MaioReward(String type, int amount) {
            this.type = type;
            this.amount = amount;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public int getAmount() {
            return amount;
        }
    }
}
