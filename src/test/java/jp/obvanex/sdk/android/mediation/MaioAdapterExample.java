package jp.obvanex.sdk.android.mediation;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: the ad SDK's part in calling MaioAdapter, which cannot run here, played by hand.
 * Run it with `mvn -B test -Dtest=MaioAdapterExample`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class MaioAdapterExample {

    @Test
    public void initializeAndShowVideo() {
        ShadowLog.stream = System.out;
        MediationRewardedVideoAdListener listener = (MediationRewardedVideoAdListener) Proxy.newProxyInstance(
                MediationRewardedVideoAdListener.class.getClassLoader(),
                new Class<?>[] {MediationRewardedVideoAdListener.class}, (proxy, method, args) -> {
                    System.out.println("listener " + method.getName() + " " + Arrays.toString(args));
                    return null;
                });
        Bundle serverParameters = new Bundle();
        serverParameters.putString("parameter", "{\"mediaId\":\"example-media\",\"zoneId\":\"example-zone\"}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaioAdapter adapter = new MaioAdapter();
        adapter.initialize(activity, null, "", listener, serverParameters, null);
        adapter.showVideo();
    }
}
