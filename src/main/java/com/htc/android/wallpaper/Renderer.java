package com.htc.android.wallpaper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

/**
 * This class handle the creation and updating of Renderer. The rendering of
 * frame needs to be called repetitively to specify the rendering speed. This is
 * done in a render thread. GL will be initialized and surface will be handled
 * in the same render thread also.
 * 
 */
public class Renderer {
	public interface Scene {

		/**
		 * Modes of rendering. If CONTINUOUS is specified, a frame is rendered
		 * every CONTINUOUS_RENDER_INTERVAL ms. If WHEN_DIRTY is specified,
		 * frames are only rendered on requestRender.
		 */
		public enum Mode {
			/**
			 * The interval is in milliseconds; -1 disables repeating frames.
			 */
			CONTINUOUS(Scene.CONTINUOUS_RENDER_INTERVAL), WHEN_DIRTY(Scene.REQUEST_RENDER_INTERVAL);

			private int interval;

			Mode(int interval) {
				this.interval = interval;
			}

			private int getRenderInterval() {
				return interval;
			}
		}

		public static final int MSG_BASE = 1 << 12; // 4096
		public static final int MSG_END = (1 << 13) - 1; // 8191

		public static final int REQUEST_RENDER_INTERVAL = -1;
		public static final int CONTINUOUS_RENDER_INTERVAL = 45; // 45 ms. 22
																	// fps

		/**
		 * Check what rendering mode the scene is.
		 * 
		 * @return Mode of rendering.
		 */
		public Mode getMode();

		/**
		 * Prepare for the draw steps.
		 */
		public void preRender();

		/**
		 * Clean up after rendering.
		 */
		public void postRender();

		/**
		 * Do actual rendering steps in the render thread.
		 * 
		 * @return Return true if frame needs to be drawn.
		 */
		public boolean onRenderFrame();

		/**
		 * Handle a scene message in the render thread.
		 * 
		 * @param msg
		 *            Message to be handled.
		 */
		public void handleMessage(Message msg);

		/**
		 * Get SurfaceHolder of the scene.
		 * 
		 * @return SurfaceHolder of the scene.
		 */
		public SurfaceHolder getSurfaceHolder();
	}

	/**
	 * Set scene to be drawn into.
	 * 
	 * @param scene
	 *            The scene to be drawn.
	 * @param timeout
	 *            Timeout waiting for setting surface complete.
	 * @return true if surface has been set successfully.
	 * @throws InterruptedException
	 */
	public synchronized boolean setScene(Scene scene, long timeout) throws InterruptedException {

		// Setting the same scene again returns true and leaves the surface as it is.
		if (mScene == scene) {
			return true;
		}

		boolean hasSurface = false;

		// This latch is new on every call and is released only after the render thread has handled
		// MSG_SET_SURFACE.
		mReadyToRender = new CountDownLatch(1);
		mRenderHandler.sendMessage(mRenderHandler.obtainMessage(RenderHandler.MSG_SET_SURFACE,
				scene.getSurfaceHolder()));

		// The render thread counts down the latch whether or not surface creation worked, so
		// success also needs a real surface. On timeout or failure, false is returned and mScene
		// stays unchanged.
		hasSurface = mReadyToRender.await(timeout, TimeUnit.MILLISECONDS) && mCurrentSurface != EGL10.EGL_NO_SURFACE;

		if (hasSurface)
			mScene = scene;

		return hasSurface;
	}

	/**
	 * Set viewport of the rendering frame. Viewport is used to specify what
	 * area to be rendered into. Coordinates (0, 0) denotes lower left corner of
	 * the surface.
	 * 
	 * @param x
	 *            X coordinate of lower left corner of viewport.
	 * @param y
	 *            Y coordinate of lower left corner of viewport.
	 * @param w
	 *            Width of the viewport.
	 * @param h
	 *            Height of the viewport.
	 * @return True on success, false if OpenGL is not initialized.
	 */
	public boolean setViewport(int x, int y, int w, int h) {

		if (mEGLContext != null) {
			GL11 gl = (GL11) mEGLContext.getGL();
			gl.glViewport(x, y, w, h);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Request to render a draw frame afterwards. Needs to be called after
	 * having been set surface.
	 * 
	 * @return True on success, false if no scene is set.
	 */
	public boolean requestRender() {
		if (mScene == null) {
			Log.w(LOG_TAG, "renderer not set.");
			return false;
		}

		// Dropping queued frames, delayed continuous ones included, keeps at most one render
		// pending and restarts the interval timing from this request.
		mRenderHandler.removeMessages(RenderHandler.MSG_RENDER_FRAME);
		mRenderHandler.sendMessage(mRenderHandler.obtainMessage(RenderHandler.MSG_RENDER_FRAME));

		return true;
	}

	/**
	 * Must be called after having been initialized.
	 * 
	 * @throws IllegalStateException
	 *             if OpenGL is not initialized yet.
	 */
	private void setSurface(SurfaceHolder surfaceHolder) {

		// Runs on the render thread. Because init queued MSG_INIT_OPENGL first, the context exists
		// unless setUp failed.
		if (mEGLContext == null) {
			throw new IllegalStateException(LOG_TAG + "|ES not initialized yet.");
		}

		// The old surface is made not current before it is destroyed, while the context is kept
		// for the new surface.
		if (mCurrentSurface != EGL10.EGL_NO_SURFACE) {
			mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, mEGLContext);
			mEGL.eglDestroySurface(mEGLDisplay, mCurrentSurface);
			mCurrentSurface = EGL10.EGL_NO_SURFACE;
		}

		try {
			// A creation exception is treated as no surface, so setScene reports false.
			mCurrentSurface = mEGL.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surfaceHolder, null);
		} catch (Exception e) {
			mCurrentSurface = EGL10.EGL_NO_SURFACE;
			e.printStackTrace();
		}

		if (mCurrentSurface != EGL10.EGL_NO_SURFACE) {

			mEGL.eglMakeCurrent(mEGLDisplay, mCurrentSurface, mCurrentSurface, mEGLContext);

			if (mEGL.eglGetError() != EGL10.EGL_SUCCESS) {
				// Drop the surface if making it current failed.
				mEGL.eglDestroySurface(mEGLDisplay, mCurrentSurface);
				mCurrentSurface = EGL10.EGL_NO_SURFACE;
			} else {
				mGL = (GL11) mEGLContext.getGL();
			}
		}

	}

	/**
	 * The thread is created here but not started until init.
	 */
	public Renderer() {
		mEGLDisplay = EGL10.EGL_NO_DISPLAY;
		mCurrentSurface = EGL10.EGL_NO_SURFACE;

		mRenderThread = new HandlerThread(RENDER_THREAD_NAME);
	}

	/**
	 * Must be called once before setScene, requestRender, post or postMessage, because they use
	 * mRenderHandler.
	 */
	public void init() {
		mRenderThread.start();

		mRenderHandler = new RenderHandler(mRenderThread.getLooper(), this);
		mRenderHandler.sendMessage(mRenderHandler.obtainMessage(RenderHandler.MSG_INIT_OPENGL));
	}

	public void release() {
		// The EGL teardown runs on the render thread, after the frame it may be drawing, and the
		// looper quits there, discarding the messages still pending.
		mRenderHandler.sendMessage(mRenderHandler.obtainMessage(RenderHandler.MSG_REL_OPENGL));
	}

	/**
	 * Get OpenGL interface of this Renderer. This method must be called after
	 * surface has been set.
	 * 
	 * @return OpenGL ES 1.1 interface. null if something goes wrong.
	 */
	public GL11 getGL() {
		// mGL is set only after a surface was made current successfully.
		return (mEGLContext != null && mGL != null) ? mGL : null;
	}

	/**
	 * Print out some OpenGL properties. This is useful for debugging.
	 * 
	 * @throws IllegalStateException
	 *             if OpenGL not initialized yet.
	 */
	public void showInfo() {
		if (mEGLContext == null) {
			throw new IllegalStateException(LOG_TAG + "|ES not initialized yet.");
		}
		try {
			mReadyToRender.await(WAIT_READY_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mRenderHandler.sendMessage(mRenderHandler.obtainMessage(RenderHandler.MSG_SHOW_OPENGL_INFO));
	}

	public void renice(int pri) {
		android.os.Process.setThreadPriority(mRenderThread.getThreadId(), pri);
	}

	public void post(Runnable r) {
		mRenderHandler.post(r);
	}

	public boolean postMessage(int msgType, Object obj) {

		if (mScene == null)
			return false;

		// Scene messages must fall in 4096..8191 so they cannot collide with RenderHandler's own
		// codes (-1 to 4). Only messages in this range reach the scene through the default case.
		if (msgType < Scene.MSG_BASE || msgType > Scene.MSG_END)
			return false;

		Message msg = mRenderHandler.obtainMessage(msgType, obj);
		mRenderHandler.sendMessage(msg);

		return true;
	}

	/**
	 * Setup OpenGL environment. Does nothing if already set up.
	 */
	private boolean setUp() {
		if (mEGLContext == null) {
			mEGL = (EGL10) EGLContext.getEGL();
			mEGLDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

			// eglInitialize writes the major and minor version into the two slots.
			int[] version = new int[2];
			mEGL.eglInitialize(mEGLDisplay, version);

			// Asks for RGB565 color with a 16-bit depth buffer.
			int configAttributes[] = new int[] { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
					EGL10.EGL_DEPTH_SIZE, 16,
					// OpenGL ES 2.0 renderable
					EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_NONE };

			EGLConfig[] configs = new EGLConfig[1];
			int[] num_config = new int[1];
			// Only one matching config is requested, and the first match is used.
			mEGL.eglChooseConfig(mEGLDisplay, configAttributes, configs, 1, num_config);
			mEGLConfig = configs[0];

			final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
			// The context is created for client version 2.
			int contextAttrs[] = new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

			mEGLContext = mEGL.eglCreateContext(mEGLDisplay, mEGLConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
		}

		return true;
	}

	/**
	 * Tear down OpenGL environment.
	 */
	private boolean tearDown() {
		if (mEGLContext != null) {

			mGL = null;

			// destroy all surface on this display.
			if (mCurrentSurface != EGL10.EGL_NO_SURFACE) {
				// The surface must be unbound before it and the context can be destroyed.
				mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, mEGLContext);
				mEGL.eglDestroySurface(mEGLDisplay, mCurrentSurface);
			}

			mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);
			mEGLContext = null;
			mEGLConfig = null;
			// The display is terminated only after its context and surface are gone.
			mEGL.eglTerminate(mEGLDisplay);
			mEGLDisplay = null;
			mEGL = null;
		}

		return true;
	}

	private void swapBuffers() {
		if (mEGLContext == null) {
			throw new IllegalStateException(LOG_TAG + "|ES not initialized yet.");
		}

		long startTime = SystemClock.elapsedRealtime();

		if (mCurrentSurface != EGL10.EGL_NO_SURFACE) {
			mEGL.eglSwapBuffers(mEGLDisplay, mCurrentSurface);
		}

		long doneTime = SystemClock.elapsedRealtime();
		if (LOCAL_LOGV && (doneTime - startTime) > 5) {
			Log.v(LOG_TAG, "eglSwapBuffers took " + (doneTime - startTime) + "ms");
		}
	}

	// Render interval of the current scene; negative means render on request only.
	private int getRenderInterval() {
		return mScene == null ? Scene.REQUEST_RENDER_INTERVAL : mScene.getMode().getRenderInterval();
	}

	private void handleMessage(Message msg) {
		if (mScene != null)
			mScene.handleMessage(msg);
	}

	private void setReadyToRender() {
		mReadyToRender.countDown();
	}

	private void renderFrame() {
		// Buffers are swapped only when the scene reports that it drew something.
		if (mScene != null && mScene.onRenderFrame())
			swapBuffers();
	}

	/**
	 * For debugging. Note that when called, printInfo won't reflect current
	 * surface settings immediately since all message will be sent to render
	 * thread for processing.
	 */
	private void printInfo() {
		String info = "EGL vendor: " + mEGL.eglQueryString(mEGLDisplay, EGL10.EGL_VENDOR) + "\n"
				+ "EGL version: " + mEGL.eglQueryString(mEGLDisplay, EGL10.EGL_VERSION) + "\n" + "EGL client APIs: "
				+ mEGL.eglQueryString(mEGLDisplay, EGL_CLIENT_APIS) + "\n" + "EGL extensions: "
				+ mEGL.eglQueryString(mEGLDisplay, EGL10.EGL_EXTENSIONS);
		Log.i("Renderer info", info);

		if (mCurrentSurface != EGL10.EGL_NO_SURFACE) {
			mEGL.eglMakeCurrent(mEGLDisplay, mCurrentSurface, mCurrentSurface, mEGLContext);

			GL11 gl = (GL11) mEGLContext.getGL();
			info = LOG_TAG + "|ES vendor: " + gl.glGetString(GL11.GL_VENDOR) + "\n" + "OpenGL|ES renderer: "
					+ gl.glGetString(GL11.GL_RENDERER) + "\n" + "OpenGL|ES version: "
					+ gl.glGetString(GL11.GL_VERSION) + "\n" + "OpenGL|ES extensions: "
					+ gl.glGetString(GL11.GL_EXTENSIONS);
			Log.i("Renderer info", info);
		}
	}

	private static final class RenderHandler extends Handler {

		static final String LOG_TAG = "Render Thread Handler";

		static final int MSG_INIT_OPENGL = 1;

		static final int MSG_SET_SURFACE = 2;

		static final int MSG_SHOW_OPENGL_INFO = 3;

		static final int MSG_RENDER_FRAME = 4;

		static final int MSG_REL_OPENGL = -1;
		
		private Renderer mOGL;

		private RenderHandler(Looper looper, Renderer ogl) {

			super(looper);
			mOGL = ogl;
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MSG_INIT_OPENGL:

				mOGL.setUp();

				break;

			case MSG_SET_SURFACE:

				mOGL.setSurface((SurfaceHolder) msg.obj);
				mOGL.setReadyToRender();

				break;

			case MSG_SHOW_OPENGL_INFO:

				mOGL.printInfo();

				break;

			case MSG_RENDER_FRAME:

				try {

					// Example: with a 45 ms interval and a frame that took 12 ms, the next frame
					// is queued 33 ms later. A 50 ms frame queues the next one immediately.
					long renderTime = SystemClock.elapsedRealtime();

					// Render frame.
					mOGL.renderFrame();

					// The mode is read after each frame, so a mode change takes effect from the
					// next frame.
					long interval = mOGL.getRenderInterval();

					// If render interval is negative, rendering will only be
					// triggered by requestRender(). No need to render repeatly.
					if (interval >= 0) {

						renderTime = SystemClock.elapsedRealtime() - renderTime;

						if (interval > renderTime) {

							// Wait out the rest of the interval.
							sendMessageDelayed(obtainMessage(msg.what), interval - renderTime);

						} else {

							// If rendering time excess interval, send message to
							// make sure next rendering will be performed.

							sendMessage(obtainMessage(msg.what));

							if (interval < renderTime) {

								if (LOCAL_LOGV) {
									Log.v(LOG_TAG, "frame rate not matched");
								}
							}
						}
					}

				} catch (IllegalArgumentException e) {

					e.printStackTrace();
				}
				break;

			case MSG_REL_OPENGL:

				mOGL.tearDown();
				getLooper().quit();

				break;

			// Anything not handled above, including scene messages from postMessage, goes to the
			// current scene.
			default:

				mOGL.handleMessage(msg);
				break;
			}
		}
	}

	private static final int EGL_CLIENT_APIS = 0x308D;

	private static final String LOG_TAG = "Renderer";

	public static final int WAIT_READY_TIMEOUT = 1000;

	private static final boolean LOCAL_LOGV = false;

	private static final boolean LOCAL_LOGD = false;

	private static final String ERROR_BAD_MESSAGE = "Message out of bound. Should be " + Scene.MSG_BASE + " to "
			+ Scene.MSG_END;

	private static final String RENDER_THREAD_NAME = LOG_TAG + " render thread";

	private Scene mScene;

	private EGL10 mEGL;

	private GL11 mGL;

	private EGLSurface mCurrentSurface;

	private EGLDisplay mEGLDisplay;

	private EGLConfig mEGLConfig;

	private EGLContext mEGLContext;

	private HandlerThread mRenderThread;

	private Handler mRenderHandler;

	private CountDownLatch mReadyToRender;

}
