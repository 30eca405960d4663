/*
 * Tests MaioAdapter against MaioAds, which logs under the tag "MaioAds" and drives the listener
 * callbacks itself. The proxy listener asserts that each callback passes this adapter first, and
 * records the method name, with the reward type and amount for two-argument calls. Each test calls
 * initialize first, which sets the media id and, when the parameter is JSON, the zone.
 */
package jp.obvanex.sdk.android.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MaioAdapterTest {

    private final List<String> calls = new ArrayList<>();
    private final MaioAdapter adapter = new MaioAdapter();
    private final MediationRewardedVideoAdListener listener = (MediationRewardedVideoAdListener) Proxy.newProxyInstance(
            MediationRewardedVideoAdListener.class.getClassLoader(),
            new Class<?>[] {MediationRewardedVideoAdListener.class}, (proxy, method, args) -> {
                // Every callback must name this adapter as its first argument.
                assertEquals(adapter, args[0]);
                if (args.length > 1) {
                    RewardItem reward = (RewardItem) args[1];
                    // A reward prints as name, quoted type and amount; an empty type shows as ''.
                    calls.add(method.getName() + " '" + reward.getType() + "' " + reward.getAmount());
                } else {
                    calls.add(method.getName());
                }
                return null;
            });

    private void initialize(String parameter) {
        Bundle serverParameters = new Bundle();
        serverParameters.putString("parameter", parameter);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter reads its settings from the "parameter" string in the server bundle.
        adapter.initialize(activity, null, "", listener, serverParameters, null);
    }

    private boolean logged(String message) {
        // Checks what MaioAds logged, which shows the ids the adapter passed on.
        return ShadowLog.getLogsForTag("MaioAds").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void jsonParameterInitializesAndShowVideoRewards() {
        assertFalse(adapter.isInitialized());
        initialize("{\"mediaId\":\"media1\",\"zoneId\":\"zone1\"}");
        assertTrue(adapter.isInitialized());
        assertTrue(logged("init media1"));
        adapter.showVideo();
        assertTrue(logged("show zone1"));
        // show plays open, start, an unskipped finish and close; the unskipped finish gives a
        // reward of type "" and amount 1.
        assertEquals(Arrays.asList("onInitializationSucceeded", "onAdOpened", "onVideoStarted",
                "onRewarded '' 1", "onAdClosed"), calls);
    }

    @Test
    public void bareParameterIsTheMediaId() {
        // A parameter that is not JSON is taken whole as the media id.
        initialize("media2");
        assertTrue(adapter.isInitialized());
        assertTrue(logged("init media2"));
    }

    @Test
    public void skippedAdGivesNoRewardAndClickLeavesTheApp() {
        initialize("media3");
        calls.clear();
        // A skipped finish gives no onRewarded; a click reports onAdClicked and then
        // onAdLeftApplication.
        adapter.onFinishedAd(10, true, 30, "zone");
        adapter.onClickedAd("zone");
        assertEquals(Arrays.asList("onAdClicked", "onAdLeftApplication"), calls);
    }
}
