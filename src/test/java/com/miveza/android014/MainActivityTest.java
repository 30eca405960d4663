/*
 * Robolectric tests that bring MainActivity up and take its EGLView from the content root. Each
 * test then calls onSurfaceChanged and onDrawFrame itself, as the GL thread would. The GL10 proxy
 * turns each GL call into a string in glCalls, so a test can check the exact order of calls. The
 * config chooser is tested against an EGL10 that lists configs from the sizes map. EGLView keeps
 * its flags, pacing interval and thread in static fields that outlive each test, so each test
 * leaves them as the next one needs them.
 */
package com.miveza.android014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.NotificationManager;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import com.miveza.android014.util.FCMManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private EGLView view;
	private final List<String> glCalls = new ArrayList<>();
	/**
	 * Each call is stored as its name plus Arrays.toString of its arguments: glClearColor(0, 0, 0,
	 * 0) becomes "glClearColor[0.0, 0.0, 0.0, 0.0]", and a call with no arguments, such as
	 * glFlush, is its bare name.
	 */
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> {
				glCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
				return null;
			});

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume, so the view exists and has
		// been resumed.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// setContentView put the view as the first child of android.R.id.content.
		view = (EGLView) ((ViewGroup) controller.get().findViewById(android.R.id.content))
				.getChildAt(0);
	}

	@After
	public void stop() {
		// Pausing sets the static EGLView.suspend, as the first test shows; the next test's setup
		// resumes it.
		controller.pause();
	}

	@Test
	public void startShowsTheViewAndPassesPauseAndResume() {
		assertNotNull(view);
		assertNotNull(FCMManager.getHandler());
		String channel = controller.get().getString(R.string.default_notification_channel_id);
		assertNotNull(controller.get().getSystemService(NotificationManager.class)
				.getNotificationChannel(channel));
		// suspend follows the lifecycle: clear while resumed, set by pause, cleared again by
		// resume.
		assertFalse(EGLView.suspend);
		controller.pause();
		assertTrue(EGLView.suspend);
		controller.resume();
		assertFalse(EGLView.suspend);
	}

	@Test
	public void pacingAsksForFramesAtTheIntervalAndStopsWhileSuspended() throws Exception {
		EGLView.setAnimationInterval(100);
		EGLView.setEnableAdjustFPS(true);
		long end = System.currentTimeMillis() + 3500;
		while (System.currentTimeMillis() < end) {
			// Draws only when pacing has set RequestDraw, so the frame count follows the interval.
			// The bounds 3 to 15 leave room around the 10 a second that 100 ms gives.
			if (EGLView.RequestDraw)
				view.onDrawFrame(gl);
			// A 1 ms sleep keeps the loop from spinning while still polling far more often than
			// the 100 ms interval.
			Thread.sleep(1);
		}
		int fps = EGLView.getFpsCount();
		assertTrue("fps " + fps, fps >= 3 && fps <= 15);
		assertTrue(EGLView.getFrameTime() >= 0);

		controller.pause();
		Thread.sleep(100);
		// After a pause, RequestDraw is cleared by hand; if it is still clear 300 ms later, three
		// intervals passed with no frame asked for while suspended.
		EGLView.RequestDraw = false;
		Thread.sleep(300);
		assertFalse(EGLView.RequestDraw);
		// The interval is static, so it is put back to 50 ms for later tests.
		EGLView.setAnimationInterval(50);
	}

	@Test
	public void drawingClearsInOpaqueModeAndOnceOnSwitchingToTransparent() {
		// The second call with the same value adds nothing, so the frame shows only the opaque
		// pattern: glClear with 16640 (GL_COLOR_BUFFER_BIT plus GL_DEPTH_BUFFER_BIT) and glFlush.
		EGLView.setDrawFlg(1);
		EGLView.setDrawFlg(1);
		view.onDrawFrame(gl);
		assertEquals(Arrays.asList("glClear[16640]", "glFlush"), glCalls);

		glCalls.clear();
		EGLView.setDrawFlg(0);
		// Two frames yield just one clear-colour, clear and flush: the transparent mode clears
		// once on the switch and then makes no GL calls.
		view.onDrawFrame(gl);
		view.onDrawFrame(gl);
		assertEquals(Arrays.asList("glClearColor[0.0, 0.0, 0.0, 0.0]", "glClear[16640]",
				"glFlush"), glCalls);

		glCalls.clear();
		EGLView.setDrawFlg(1);
		// Switching back sets an opaque clear colour (alpha 1) once before the usual clear and
		// flush.
		view.onDrawFrame(gl);
		assertEquals(Arrays.asList("glClearColor[0.0, 0.0, 0.0, 1.0]", "glClear[16640]",
				"glFlush"), glCalls);
	}

	@Test
	public void surfaceSizeSetsTheViewFields() {
		// xhdpi has density 2, so 720x1280 pixels gives 360x640 and a scale of 2 on each axis.
		RuntimeEnvironment.setQualifiers("xhdpi");
		view.onSurfaceChanged(gl, 720, 1280);
		assertEquals(720, MainActivity.RealViewWidth);
		assertEquals(1280, MainActivity.RealViewHeight);
		assertEquals(360f, MainActivity.ScreenViewWidth, 0.01f);
		assertEquals(640f, MainActivity.ScreenViewHeight, 0.01f);
		assertEquals(2f, MainActivity.RealViewScaleX, 0.01f);
		assertEquals(2f, MainActivity.RealViewScaleY, 0.01f);
	}

	@Test
	public void configChooserTakesTheFirstExactConfig() {
		// The chooser EGLView gave GLSurfaceView is kept in a private field, so it is read by
		// reflection.
		GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(view,
				"mEGLConfigChooser");
		EGLConfig lowDepth = config(8, 8, 8, 8, 8, 0);
		EGLConfig rgb565 = config(5, 6, 5, 0, 24, 8);
		EGLConfig match = config(8, 8, 8, 8, 24, 0);
		EGLConfig later = config(8, 8, 8, 8, 16, 0);
		// Only match has exactly 8,8,8,8 colour, 24 depth and 0 stencil; later is also listed but
		// differs in depth, so the first exact config wins.
		assertSame(match, chooser.chooseConfig(egl(lowDepth, rgb565, match, later), null));
		// With configs listed but none exact, the chooser returns null.
		assertNull(chooser.chooseConfig(egl(lowDepth, rgb565), null));
		try {
			// GLSurfaceView's chooser throws IllegalArgumentException when the driver lists no
			// config at all.
			chooser.chooseConfig(egl(), null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void opaqueViewFindsAConfigWithoutAlpha() {
		EGLView opaque = new EGLView(controller.get(), false, 16, 0);
		// stop() ends the static pacing thread, which this extra view would otherwise leave
		// running.
		opaque.stop();
		GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(opaque,
				"mEGLConfigChooser");
		EGLConfig rgba = config(8, 8, 8, 8, 24, 0);
		EGLConfig rgb565 = config(5, 6, 5, 0, 24, 0);
		// rgba is listed first yet loses, since the opaque view's exact sizes have no alpha and
		// rgb565 meets them.
		assertSame(rgb565, chooser.chooseConfig(egl(rgba, rgb565), null));
	}

	@Test
	public void stopEndsThePacingThread() throws Exception {
		// eglthread is static, so it is taken before stop() and then given up to a second to
		// finish.
		Thread pacing = EGLView.eglthread;
		view.stop();
		pacing.join(1000);
		assertFalse(pacing.isAlive());
	}

	/**
	 * The order here matches the columns of each int[] in sizes, so indexOf turns an EGL attribute
	 * into its column.
	 */
	private static final List<Integer> SIZES = Arrays.asList(EGL10.EGL_RED_SIZE,
			EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE,
			EGL10.EGL_STENCIL_SIZE);
	/**
	 * Keyed by identity: each anonymous EGLConfig uses Object's equals and hashCode.
	 */
	private final Map<EGLConfig, int[]> sizes = new HashMap<>();

	private EGLConfig config(int r, int g, int b, int a, int depth, int stencil) {
		EGLConfig config = new EGLConfig() {
		};
		sizes.put(config, new int[] { r, g, b, a, depth, stencil });
		return config;
	}

	private EGL10 egl(EGLConfig... configs) {
		return new FakeEgl() {
			@Override
			public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] out, int size,
					int[] count) {
				// Like a driver, it lists only the configs with at least the asked sizes.
				List<EGLConfig> listed = new ArrayList<>();
				for (EGLConfig config : configs) {
					boolean enough = true;
					// attribs holds key and value pairs ended by EGL_NONE; a key not in SIZES is
					// skipped, and a config is dropped when one of its sizes is below the asked
					// value.
					for (int i = 0; attribs[i] != EGL10.EGL_NONE; i += 2)
						if (SIZES.contains(attribs[i])
								&& sizes.get(config)[SIZES.indexOf(attribs[i])] < attribs[i + 1])
							enough = false;
					if (enough)
						listed.add(config);
				}
				// GLSurfaceView's chooser first calls with a null array just to get the count,
				// then again with an array of that size.
				if (out != null)
					listed.toArray(out);
				count[0] = listed.size();
				return true;
			}

			@Override
			public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute,
					int[] value) {
				// Only size attributes are known; any other attribute gives index -1 and an
				// ArrayIndexOutOfBoundsException.
				value[0] = sizes.get(config)[SIZES.indexOf(attribute)];
				return true;
			}
		};
	}

	/**
	 * EGL10 without the device's driver. A Proxy or a mock would initialize EGL10, whose
	 * EGL_NO_CONTEXT needs the native EGL that this host lacks.
	 */
	private abstract static class FakeEgl implements EGL10 {
		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] count) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface(int which) { return null; }
		public EGLDisplay eglGetDisplay(Object display) { return null; }
		public int eglGetError() { return EGL10.EGL_SUCCESS; }
		public boolean eglInitialize(EGLDisplay d, int[] version) { return false; }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
		public String eglQueryString(EGLDisplay d, int name) { return null; }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglTerminate(EGLDisplay d) { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
	}
}
