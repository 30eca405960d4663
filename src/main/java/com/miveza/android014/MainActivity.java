/*
 * Starts the app: loading the native "game" library, then on creation handing a main-looper
 * Handler to FCMManager, registering the default notification channel and making an EGLView the
 * whole content. Pause and resume are passed on to that view. setViewSize keeps the current view
 * size as static fields, shared by every caller: the size in pixels, in density-independent
 * pixels, and the ratio between them.
 */
package com.miveza.android014;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.miveza.android014.util.FCMManager;

public class MainActivity extends Activity {

	static {
		// Running in the static initializer binds the native methods before any can be called; if
		// the library fails to load, the class fails to initialize.
		System.loadLibrary("game");
	}

	// The view size in pixels, in density-independent pixels, and the scale between the two.
	public static int RealViewWidth;
	public static int RealViewHeight;
	public static float ScreenViewWidth;
	public static float ScreenViewHeight;
	public static float RealViewScaleX;
	public static float RealViewScaleY;

	private EGLView mView;

	public static native void init(int screenWidth, int screenHeight, int realWidth,
			int realHeight, float scaleX, float scaleY);

	public static native void step();

	public static native void sound();

	public static void DBGPRINTF(String tag, String message) {
		Log.d(tag, message);
	}

	/**
	 * Divides by the system display density, so each scale comes out equal to the density:
	 * 720x1280 at density 2 gives 360x640 and scales of 2. A zero width gives 0/0, which is NaN in
	 * float arithmetic.
	 */
	public static void setViewSize(int width, int height) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		RealViewWidth = width;
		RealViewHeight = height;
		ScreenViewWidth = width / density;
		ScreenViewHeight = height / density;
		RealViewScaleX = RealViewWidth / ScreenViewWidth;
		RealViewScaleY = RealViewHeight / ScreenViewHeight;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the view exists, so FCMReceiver has a handler for its toasts as soon as the
		// activity is up.
		FCMManager.initialize(getApplicationContext(), new Handler(Looper.getMainLooper()));
		// Uses the same resource id that local notifications are posted under; creating it again
		// on a later onCreate keeps the existing channel.
		NotificationChannel channel = new NotificationChannel(
				getString(R.string.default_notification_channel_id),
				getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
		getSystemService(NotificationManager.class).createNotificationChannel(channel);
		mView = new EGLView(this);
		setContentView(mView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// mView is set in onCreate, which the lifecycle always runs before onPause.
		mView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mView.onResume();
	}
}
