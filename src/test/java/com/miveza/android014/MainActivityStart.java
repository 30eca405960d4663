package com.miveza.android014;

import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: MainActivity in its host, Robolectric, with the GL thread's part played by hand.
 * Run it with `mvn -B test -Dtest=MainActivityStart`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStart {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class }, (proxy, method, args) -> {
					System.out.println("GL " + method.getName()
							+ (args == null ? "" : Arrays.toString(args)));
					return null;
				});
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
				.setup();
		EGLView view = (EGLView) ((ViewGroup) controller.get().findViewById(android.R.id.content))
				.getChildAt(0);
		view.onSurfaceCreated(gl, null);
		view.onSurfaceChanged(gl, 1080, 1920);
		for (int i = 0; i < 3; i++)
			view.onDrawFrame(gl);
		controller.pause();
		controller.resume();
	}
}
