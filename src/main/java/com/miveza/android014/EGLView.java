/*
 * A GLSurfaceView that draws only on request, paced by a background thread that asks for frames at
 * a rate taken from m_Interval. The pacing thread in run() sets RequestDraw and calls
 * requestRender. The GL thread then runs onDrawFrame, which calls MainActivity.step and clears
 * RequestDraw, and the pacing thread calls MainActivity.sound once per paced tick. Frames are
 * counted in FpsCount2 and moved into FpsCount once a second. ConfigChooser picks a config with
 * exact RGBA sizes and at least the requested depth and stencil, and ContextFactory creates an
 * OpenGL ES 2.0 context for it.
 */
package com.miveza.android014;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

final class EGLView extends GLSurfaceView implements GLSurfaceView.Renderer,
		Runnable {
	public static boolean DEBUG = false;
	private static String TAG = "EGLView";
	/**
	 * Current draw mode: 1 clears to opaque black each frame, any other value draws over a
	 * transparent buffer.
	 */
	public static int drawFlg = 1;
	/**
	 * Mode that the clear color was last set for; onDrawFrame compares it with drawFlg to clear or
	 * reset the color only once per mode switch.
	 */
	public static int drawFlgB = 1;
	public static volatile Thread eglthread;
	public static int iOnSurfaceCreatedCnt;
	static int m_FrameTime;
	/**
	 * Milliseconds per frame. getFPS divides 1000 by it, so 0 throws, and values over 1000 give 0
	 * fps and a divide by zero in getAnimationIntervalNano.
	 */
	static int m_Interval = 50;
	/**
	 * Written by the pacing thread and cleared by the GL thread at the end of onDrawFrame, so it
	 * is volatile; while it stays true, run() re-requests the frame every 1 ms.
	 */
	static volatile boolean RequestDraw;
	static long SleepTime = 1L;
	/**
	 * Each eglGetError call returns and resets one pending error, so the loop logs errors until
	 * EGL_SUCCESS and leaves the queue empty.
	 */
	private static void checkEglError(String prefix, EGL10 egl) {
		do {
			int error = egl.eglGetError();
			if (error == EGL10.EGL_SUCCESS)
				return;
			String tag = TAG;
			String message = String.format("%s: EGL error: 0x%x", prefix, error);
			MainActivity.DBGPRINTF(tag, message);
		} while (true);
	}

	/**
	 * Frames drawn in the last completed one-second window; FpsCount2 counts the current window
	 * and FpsTime holds its start in milliseconds.
	 */
	static int FpsCount;
	static int FpsCount2;
	static long FpsTime;
	/**
	 * Used both as the FPS window length and as the largest lag (1000 ms) that catch-up pacing
	 * will carry.
	 */
	static final long AdjustThresholdTime = 1000L;
	// 残量調整を行うかのフラグ
	static boolean AdjustFpsFlag;

	public static int getAnimationInterval() {
		return m_Interval;
	}

	public static int getFrameTime() {
		return m_FrameTime;
	}

	public static int getFpsCount() {
		return FpsCount;
	}

	public static void setAnimationInterval(int m_Interval) {
		EGLView.m_Interval = m_Interval;
	}

	/**
	 * Integer division: m_Interval 30 gives 33 fps, so the real interval becomes 1e9/33 = 30303030
	 * ns rather than exactly 30 ms.
	 */
	private static int getFPS() {
		return 1000 / m_Interval;
	}

	private static long getAnimationIntervalNano() {
		return 1000000000L / getFPS();
	}

	public static boolean isEnableAdjustFPS() {
		return AdjustFpsFlag;
	}

	public static void setEnableAdjustFPS(boolean flag) {
		AdjustFpsFlag = flag;
	}

	public static int getOnSurfaceCreatedCnt() {
		return iOnSurfaceCreatedCnt;
	}

	public static boolean suspend;




	public EGLView(Context context) {
		super(context);
		init(true, 16, 0);
	}
/**
 * The old mode is saved first, so switching 1 to 0 leaves drawFlgB at 1 and the next onDrawFrame
 * clears to transparent once.
 */
public static void setDrawFlg(int drawFlg2) {
	drawFlgB = drawFlg;
	drawFlg = drawFlg2;
}
	public EGLView(Context context, boolean flg, int depthSize, int stencilSize) {
		super(context);
		init(flg, depthSize, stencilSize);
	}

	/**
	 * flag true gives a translucent surface with 8-8-8-8 color, false gives 5-6-5 with no alpha.
	 * GLSurfaceView needs the chooser and factory set before setRenderer. In RENDERMODE_WHEN_DIRTY
	 * nothing draws unless run() calls requestRender.
	 */
	private void init(boolean flag, int depthSize, int stencilSize) {
		if (flag) { // translucent
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		setEGLContextFactory(new ContextFactory());
		ConfigChooser config = flag ? new ConfigChooser(8, 8, 8, 8, depthSize, stencilSize)
				: new ConfigChooser(5, 6, 5, 0, depthSize, stencilSize);
		setEGLConfigChooser(config);
		setRenderer(this);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		setFocusable(true);
		setFocusableInTouchMode(true);

		// The pacing thread starts here, once for every view constructed. It runs until stop() or
		// the next view's thread takes its place in eglthread.
		EGLView.eglthread = new Thread(this);
		EGLView.eglthread.start();
		MainActivity.DBGPRINTF("EGL", "init end");
	}

	public void onDrawFrame(GL10 gl) {

		FpsCount2++;
		if (drawFlg == 1) {
			// Coming back from transparent mode, the clear color is set to opaque black only once,
			// because glClearColor state persists.
			if (drawFlgB == 0) {
				gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F); // 黒
				drawFlgB = 1;
			}
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			MainActivity.step();
			gl.glFlush();
		} else {
			// In transparent mode the buffer is cleared once on entry, and later frames call step
			// without clearing.
			if (drawFlgB == 1) {
				gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F); // 透明
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				gl.glFlush();
				drawFlgB = 0;
			}

			MainActivity.step();
		}

		// Clearing this lets the pacing loop move past its wait and time the next frame.
		RequestDraw = false;
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {

		MainActivity.DBGPRINTF("EGL", "ACtivity " + MainActivity.ScreenViewWidth + "/"
				+ MainActivity.ScreenViewHeight);
		// init receives the MainActivity size and scale fields as they stand after
		// setViewSize(width, height).
		MainActivity.setViewSize(width, height);
		MainActivity.init(
			(int) MainActivity.ScreenViewWidth, (int) MainActivity.ScreenViewHeight,
			MainActivity.RealViewWidth, MainActivity.RealViewHeight,
			MainActivity.RealViewScaleX, MainActivity.RealViewScaleY);
		MainActivity.DBGPRINTF("EGL", "changed");
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig eglconfig) {
		iOnSurfaceCreatedCnt++;
		MainActivity.DBGPRINTF("EGL", "created");
	}

	public void onSurfaceDestroyed(GL10 gl, EGLConfig eglconfig) {
		this.destroyDrawingCache();
		this.removeCallbacks(null);
		MainActivity.DBGPRINTF( "EGL", "destroy");
	}

	@Override
	public void onPause() {
		super.onPause();

        // While suspend is set, run() only sleeps in 10 ms steps and stops requesting frames or
        // sound.
        EGLView.suspend = true;
        MainActivity.DBGPRINTF("EGL", "suspend!!!");
	}

	@Override
	public void onResume() {
		super.onResume();
        EGLView.suspend = false;
        MainActivity.DBGPRINTF("EGL", "resume!!!");

}

	/**
	 * The loop condition compares eglthread with the running thread, so the pacing thread exits
	 * after its current pass.
	 */
	public void stop(){
	eglthread=null;
	}

	public void suspendOn(){
		suspend=true;
	}

	public void suspendOff(){
		suspend=false;
	}
	/**
	 * remainNano is the running error against the target interval: positive means ahead, negative
	 * means behind. For example, with m_Interval 50 the target is 50,000,000 ns, and a 60 ms dt
	 * adds -10 ms, so the next sleep is shortened by 10 ms to catch up. A continue in this
	 * do-while still checks the loop condition, so stop() takes effect from every branch.
	 */
	public void run() {
		long lastTime = System.nanoTime();
		long remainNano = 0L;
		do {
			if (suspend) {
				try {
					Thread.sleep(10L);
				} catch (Exception e) {
				}
				continue;
			}
			// 画面にキーをロックされている
			if (((KeyguardManager) this.getContext().getSystemService(
					Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {
				try {
					Thread.sleep(10L);
				} catch (Exception e) {
				}
				continue;
			}
			if (RequestDraw) {
				requestRender();
				try {
					Thread.sleep(1L);
				} catch (Exception e) {
				}
				continue;
			}

			long nowTime = System.nanoTime();
			final long dt = nowTime - lastTime;
			lastTime = nowTime;
			m_FrameTime = (int) TimeUnit.MILLISECONDS.convert(dt,
					TimeUnit.NANOSECONDS);
			// dt covers the whole previous pass, including its sleep, so the sleep time feeds back
			// into the error.
			remainNano += getAnimationIntervalNano() - dt;
			// The lag is dropped once it reaches one second (-1,000,000,000 ns), or at every step
			// when adjustment is off, so that a long stall does not cause a burst of catch-up
			// frames.
			if (-TimeUnit.NANOSECONDS.convert(AdjustThresholdTime,
					TimeUnit.MILLISECONDS) >= remainNano
					|| !isEnableAdjustFPS()) {
				remainNano = 0;
			}
			if (TimeUnit.MILLISECONDS.convert(nowTime, TimeUnit.NANOSECONDS)
					- FpsTime >= AdjustThresholdTime) {
				FpsTime = TimeUnit.MILLISECONDS.convert(nowTime,
						TimeUnit.NANOSECONDS);
				FpsCount = FpsCount2;
				FpsCount2 = 0;
			}

			// A frame is skipped when this window already has getFPS frames and the lag is less
			// than one interval; otherwise one is requested even past the count.
			if (getFPS() <= FpsCount2
					&& -getAnimationIntervalNano() < remainNano) {
				remainNano = 0;
				try {
					Thread.sleep(1L);
				} catch (Exception e) {
				}
			} else {
				RequestDraw = true;
				requestRender();
				MainActivity.sound();
				// m_FrameTime now measures only requestRender plus sound, replacing the dt-based
				// value set above.
				final long drawTime = System.nanoTime() - nowTime;
				m_FrameTime = (int) TimeUnit.MILLISECONDS.convert(
						drawTime,
						TimeUnit.NANOSECONDS);
				SleepTime = TimeUnit.MILLISECONDS.convert(
						getAnimationIntervalNano() - drawTime + remainNano,
						TimeUnit.NANOSECONDS);
				// The remaining interval minus draw time plus carried lag can be zero or negative
				// when behind, so the sleep is kept at 1 ms at least.
				SleepTime = Math.max(SleepTime, 1L);

				try {
					Thread.sleep(SleepTime);
				} catch (Exception e) {
				}

			}
		} while (eglthread == Thread.currentThread());
	}

	private static class ConfigChooser implements EGLConfigChooser {
		private static int[] s_configAttribs2;
		private static int EGL_OPENGL_ES2_BIT;
		static {
			EGL_OPENGL_ES2_BIT = 4;
			// Asks for at least 4 bits per color channel with ES 2.0 rendering, and any alpha, so
			// that configs without alpha are listed too. Exact sizes are checked in the other
			// chooseConfig.
			s_configAttribs2 = (new int[] {
					EGL10.EGL_RED_SIZE, 4,
					EGL10.EGL_GREEN_SIZE, 4,
					EGL10.EGL_BLUE_SIZE, 4,
					EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE
				});
		}
		public EGLConfig chooseConfig(EGL10 egl10, EGLDisplay egldisplay) {

			int[] num_config = new int[1];
			// The first query passes no array and only fills num_config with the number of
			// matches, which sizes the array for the second query.
			egl10.eglChooseConfig(egldisplay, s_configAttribs2, null, 0, num_config);

			int numConfigs = num_config[0];

			if (numConfigs <= 0)
				throw new IllegalArgumentException( "No configs match configSpec");

			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl10.eglChooseConfig(egldisplay, s_configAttribs2, configs, numConfigs, num_config);

			if (DEBUG)
				printConfigs(egl10, egldisplay, configs);

			return chooseConfig(egl10, egldisplay, configs);
		}

		/**
		 * Returns the first config in EGL's order whose depth and stencil are at least the
		 * requested sizes and whose RGBA sizes match exactly, or null when none does.
		 */
		public EGLConfig chooseConfig(EGL10 egl10, EGLDisplay egldisplay, EGLConfig configs[]) {

			for (EGLConfig config : configs) {

				int d = findConfigAttrib(egl10, egldisplay, config,
						EGL10.EGL_DEPTH_SIZE, 0);

				int s = findConfigAttrib(egl10, egldisplay, config,
						EGL10.EGL_STENCIL_SIZE, 0);

				if (d >= mDepthSize && s >= mStencilSize) {
					int r = findConfigAttrib(egl10, egldisplay, config,
							EGL10.EGL_RED_SIZE, 0);
					int g = findConfigAttrib(egl10, egldisplay, config,
							EGL10.EGL_GREEN_SIZE, 0);
					int b = findConfigAttrib(egl10, egldisplay, config,
							EGL10.EGL_BLUE_SIZE, 0);
					int a = findConfigAttrib(egl10, egldisplay, config,
							EGL10.EGL_ALPHA_SIZE, 0);
					if (r == mRedSize && g == mGreenSize && b == mBlueSize
							&& a == mAlphaSize)
						return config;
				}

			}

			return null;
		}

		private int findConfigAttrib(EGL10 egl10, EGLDisplay egldisplay, EGLConfig eglconfig, int attribute, int defaultValue) {
			// mValue is one shared scratch slot per chooser, so a failed query yields defaultValue
			// and an absent depth or stencil counts as 0.
			if (egl10.eglGetConfigAttrib(egldisplay, eglconfig, attribute, mValue))
				return mValue[0];
			return defaultValue;
		}
		private void printConfigs(EGL10 egl10, EGLDisplay egldisplay,
				EGLConfig[] configs) {
			int numConfigs = configs.length;
			Log.w(TAG, String.format("%d configurations", numConfigs));
			for (int i = 0; i < numConfigs; ++i) {
				Log.w(TAG, String.format("Configuration %d:\n", i));
				printConfig(egl10, egldisplay, configs[i]);
			}
		}
		private void printConfig(EGL10 egl10, EGLDisplay egldisplay,
				EGLConfig eglconfig) {
			// This array and attributeNames must keep the same length and order, since they are
			// paired by index.
			int attributes[] = {
					EGL10.EGL_BUFFER_SIZE, EGL10.EGL_ALPHA_SIZE,
					EGL10.EGL_BLUE_SIZE, EGL10.EGL_GREEN_SIZE,
					EGL10.EGL_RED_SIZE, EGL10.EGL_DEPTH_SIZE,
					EGL10.EGL_STENCIL_SIZE, EGL10.EGL_CONFIG_CAVEAT,
					EGL10.EGL_CONFIG_ID, EGL10.EGL_LEVEL,
					EGL10.EGL_MAX_PBUFFER_HEIGHT, EGL10.EGL_MAX_PBUFFER_PIXELS,
					EGL10.EGL_MAX_PBUFFER_WIDTH,
					EGL10.EGL_NATIVE_RENDERABLE, EGL10.EGL_NATIVE_VISUAL_ID,
					EGL10.EGL_NATIVE_VISUAL_TYPE,
					0x3030, // EGL_PRESERVED_RESOURCES
					EGL10.EGL_SAMPLES,
					EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SURFACE_TYPE,
					EGL10.EGL_TRANSPARENT_TYPE,
					EGL10.EGL_TRANSPARENT_RED_VALUE,
					EGL10.EGL_TRANSPARENT_GREEN_VALUE,
					EGL10.EGL_TRANSPARENT_BLUE_VALUE,
					0x3039, // EGL_BIND_TO_TEXTURE_RGB
					0x303A, // EGL_BIND_TO_TEXTURE_RGBA
					0x303B, // EGL_MIN_SWAP_INTERVAL
					0x303C, // EGL_MAX_SWAP_INTERVAL
					EGL10.EGL_LUMINANCE_SIZE,
					EGL10.EGL_ALPHA_MASK_SIZE,
					EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RENDERABLE_TYPE,
					0x3042 // EGL_CONFORMANT
			};
			String[] attributeNames = { "EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE",
					"EGL_BLUE_SIZE", "EGL_GREEN_SIZE", "EGL_RED_SIZE",
					"EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID",
					"EGL_LEVEL", "EGL_MAX_PBUFFER_HEIGHT",
					"EGL_MAX_PBUFFER_PIXELS", "EGL_MAX_PBUFFER_WIDTH",
					"EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_ID",
					"EGL_NATIVE_VISUAL_TYPE", "EGL_PRESERVED_RESOURCES",
					"EGL_SAMPLES", "EGL_SAMPLE_BUFFERS", "EGL_SURFACE_TYPE",
					"EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE",
					"EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE",
					"EGL_BIND_TO_TEXTURE_RGB", "EGL_BIND_TO_TEXTURE_RGBA",
					"EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL",
					"EGL_LUMINANCE_SIZE", "EGL_ALPHA_MASK_SIZE",
					"EGL_COLOR_BUFFER_TYPE", "EGL_RENDERABLE_TYPE",
					"EGL_CONFORMANT"
			};
			int[] values = new int[1];
			for (int i = 0; i < attributes.length; ++i) {
				int attribute = attributes[i];
				String name = attributeNames[i];
				if (egl10.eglGetConfigAttrib(egldisplay, eglconfig, attribute,
						values))
					Log.w(TAG, String.format("  %s: %d\n", name, values[0]));
				else
					while (egl10.eglGetError() != EGL10.EGL_SUCCESS)
						;
			}
		}

		protected int mRedSize;
		protected int mGreenSize;

		protected int mBlueSize;

		protected int mAlphaSize;

		protected int mDepthSize;

		protected int mStencilSize;

		private int[] mValue;

		public ConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
			mValue = new int[1];

			mRedSize = redSize;

			mGreenSize = greenSize;

			mBlueSize = blueSize;

			mAlphaSize = alphaSize;

			mDepthSize = depthSize;

			mStencilSize = stencilSize;

		}

	}

	private static class ContextFactory implements EGLContextFactory {
		/**
		 * Attribute key that, paired with the value 2 below, asks eglCreateContext for an ES 2.0
		 * context.
		 */
		private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		public EGLContext createContext(EGL10 egl10, EGLDisplay egldisplay,
				EGLConfig eglconfig) {

			Log.w(TAG, "creating OpenGL ES 2.0 context");
			// Draining earlier errors here means the check after creation reports only errors
			// raised by eglCreateContext.
			checkEglError("Before eglCreateContext", egl10);

			int attrib_list[] = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

			EGLContext context = egl10.eglCreateContext(egldisplay, eglconfig,
					EGL10.EGL_NO_CONTEXT, attrib_list);

			checkEglError("After eglCreateContext", egl10);

			return context;

		}

		public void destroyContext(EGL10 egl10, EGLDisplay egldisplay,
				EGLContext eglcontext) {
			egl10.eglDestroyContext(egldisplay, eglcontext);
		}
	}


}
