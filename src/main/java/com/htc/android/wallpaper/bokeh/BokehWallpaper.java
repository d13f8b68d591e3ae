/*
 * Runs an OpenGL live wallpaper whose frames are drawn by the native Bokeh scene through one
 * Renderer shared by all engines of this service. Each GLEngine records its scene and surface
 * sizes, hands itself to the renderer when its surface changes or it becomes visible, and switches
 * between continuous and on-demand drawing as visibility changes. For each frame the renderer
 * calls onRenderFrame, whose preRender step creates the static scene on first use, rebinds it to
 * the current engine and sets the viewport before drawing. Pause, resume and speed commands reach
 * the scene as custom events.
 */
package com.htc.android.wallpaper.bokeh;

import android.app.WallpaperManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.htc.android.mode10.Callbacks;
import com.htc.android.mode10.Scene;
import com.htc.android.wallpaper.Renderer;

public class BokehWallpaper extends WallpaperService {
    private static final String LOG_TAG = "BokehWallpaper";
    private static final boolean LOG_FLAG = true;
    private static final boolean localLOGV = false;
    private static final boolean localLOGD = false;
    private static final String LOG_PREFIX = "[BokehWallpaper]: ";

    /**
     * Created lazily in preRender and shared by the preview and live engines, so it stays null
     * until the first frame is rendered.
     */
    private static Scene sScene = null;
    private static Renderer sOGL = new Renderer();

    private WallpaperService.Engine mWallpaperEngine;
    private WallpaperService.Engine mPreviewEngine;

    static {
        // Runs once when the class loads, so the shared renderer is initialized before any engine
        // is created.
        sOGL.init();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new GLEngine();
    }

    /**
     * Returns {width, height}, preferring the wallpaper manager's desired minimum size. When
     * either value is zero or negative, the display size is used with the short side doubled as
     * the width and the long side as the height, so both orientations agree: 480x800 portrait and
     * 800x480 landscape both give 960x800.
     */
    private int[] calculateImageSize() {
        Display dp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        WallpaperManager wm = WallpaperManager.getInstance(this);

        int width = wm.getDesiredMinimumWidth();
        int height = wm.getDesiredMinimumHeight();

        Log.i(LOG_TAG, LOG_PREFIX + "calculateImageSize(): desired w=" + width + ", h="
                + height);

        if (width <= 0 || height <= 0) {
            width = dp.getWidth();
            height = dp.getHeight();

            Log.i(LOG_TAG, LOG_PREFIX + "calculateImageSize(): display w=" + width + ", h="
                    + height);

            if (width <= height) {
                width = width * 2;
            } else {
                int swap = width;
                width = height * 2;
                height = swap;
            }
        }

        return new int[] {
                width, height
        };
    }

    /**
     * Acts both as the renderer's scene and as the native scene's callback target. Every instance
     * shares sOGL and sScene, so whichever engine last ran preRender receives the callbacks.
     */
    private class GLEngine extends WallpaperService.Engine implements Renderer.Scene, Callbacks {
        private static final int MSG_TOUCH = 0x1000;
        private static final int EVENT_CHANGE_OFFSETS = 1;
        private static final int MSG_PAUSE = 0x1001;
        private static final int MSG_RESUME = 0x1002;
        private static final int MSG_SLOW = 0x1003;
        private static final int MSG_FAST = 0x1004;
        private static final int MSG_NORMAL = 0x1005;

        /**
         * Read by the renderer through getMode: CONTINUOUS after go, WHEN_DIRTY after stop and at
         * construction.
         */
        private Mode mRenderMode;
        /**
         * Viewport origin in pixels, taken from the launcher's pixel offsets and replaced by a
         * centering offset in preview.
         */
        private int mX;
        private int mY;
        private boolean mHasRenderer = false;
        /**
         * Scene size from calculateImageSize, set once in onCreate.
         */
        int mSceneWidth;
        int mSceneHeight;

        /**
         * Latest surface size from onSurfaceChanged, used for preview centering and the landscape
         * viewport cap.
         */
        int mSurfaceWidth;
        int mSurfaceHeight;
        int mFormat;

        /** Set while the wallpaper is paused by command. */
        private boolean mPause = false;

        private GLEngine() {
            mRenderMode = Mode.WHEN_DIRTY;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(false);

            // Records which instance serves the preview role and which serves the live wallpaper.
            if (isPreview()) {
                mPreviewEngine = this;
            } else {
                mWallpaperEngine = this;
            }

            int[] wh = calculateImageSize();
            if (wh != null && wh.length == 2) {
                mSceneWidth = wh[0];
                mSceneHeight = wh[1];
                Log.i(LOG_TAG, LOG_PREFIX + "mSceneWidth = " + mSceneWidth
                        + ", mSceneHeight = " + mSceneHeight);
            }

            // Requests a 16-bit surface without alpha.
            surfaceHolder.setFormat(PixelFormat.RGB_565);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            super.onSurfaceChanged(holder, format, width, height);

            mFormat = format;
            mSurfaceWidth = width;
            mSurfaceHeight = height;

            try {
                // Blocks for up to 1 s while waiting for the shared renderer to take this engine
                // as its scene. If that fails, showInfo is skipped. If the wait is interrupted,
                // the error is logged and setup continues.
                mHasRenderer = sOGL.setScene(this, Renderer.WAIT_READY_TIMEOUT);
                if (!mHasRenderer) {
                    Log.w(LOG_TAG, "GLEngine cannot aquire renderer.");
                    return;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Also reached when the wait was interrupted.
            sOGL.showInfo();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Returns to on-demand rendering before the surface is released.
            stop();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onOffsetsChanged(
                float xOffset,
                float yOffset,
                float xOffsetStep,
                float yOffsetStep,
                int xPixelOffset,
                int yPixelOffset) {
            // Only stored here; the offsets take effect at the next preRender through setViewport.
            mX = xPixelOffset;
            mY = yPixelOffset;
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Reclaims the renderer each time the engine is shown, because the other engine may
            // hold it. If the claim fails, go is skipped and the mode stays WHEN_DIRTY.
            if (visible) {
                try {
                    mHasRenderer = sOGL.setScene(this, Renderer.WAIT_READY_TIMEOUT);
                    if (!mHasRenderer) {
                        Log.w(LOG_TAG, "GLEngine cannot aquire renderer.");
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                go();
            } else {
                stop();
            }
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
                boolean resultRequested) {
            // Pause is honored only while running and resume only while paused, so repeated
            // requests fall through to super.onCommand. Slow motion and normal speed are forwarded
            // in either state.
            final boolean paused = mPause;

            if (!paused && action.equals("com.htc.android.wallpaper.pause")) {
                mPause = true;
                // mPause changes even when postEvent drops the event because no scene exists yet.
                postEvent(MSG_PAUSE, 0);
                return null;
            } else if (paused && action.equals("com.htc.android.wallpaper.resume")) {
                mPause = false;
                postEvent(MSG_RESUME, 0);
                return null;
            } else if (action.equals("com.htc.android.wallpaper.slow_motion")) {
                postEvent(MSG_SLOW, 0);
                return null;
            } else if (action.equals("com.htc.android.wallpaper.normal_speed")) {
                postEvent(MSG_NORMAL, 0);
                return null;
            }

            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        /**
         * Switches to continuous drawing and requests one frame to start the loop.
         */
        private void go() {
            mRenderMode = Mode.CONTINUOUS;
            sOGL.requestRender();
        }

        private void stop() {
            mRenderMode = Mode.WHEN_DIRTY;
        }

        @Override
        public void setDirty() {
        }

        @Override
        public void handleMessage(Message msg) {
        }

        @Override
        public boolean onRenderFrame() {
            preRender();
            boolean drawn = false;
            // While paused, preRender still runs and keeps the viewport current, but no frame is
            // drawn and false is returned.
            if (!mPause && sScene != null) {
                final long start = SystemClock.elapsedRealtime();
                sScene.onDrawFrame();
                final long elapsed = SystemClock.elapsedRealtime() - start;
                drawn = true;
            }
            return drawn;
        }

        @Override
        public void preRender() {
            // Create the scene if it is not created yet.
            if (sScene == null) {
                sScene = Bokeh.getInstance();
                sScene.registerCallbacks(this);
                // The native scene receives the APK path and the scene size, then a size change
                // with the same size.
                sScene.onSurfaceCreated(getPackageResourcePath(), mSceneWidth, mSceneHeight);
                sScene.onSurfaceChanged(mSceneWidth, mSceneHeight);
            } else {
                /* The scene already exists: bind it to this engine's
                 * callbacks and scene size again.
                 */
                sScene.registerCallbacks(this);
                sScene.onSurfaceChanged(mSceneWidth, mSceneHeight);
            }

            // In preview the scene is centered on the surface: a 480x800 surface with a 960x800
            // scene gives mX = -240, mY = 0.
            if (isPreview()) {
                mX = (mSurfaceWidth - mSceneWidth) / 2;
                mY = (mSurfaceHeight - mSceneHeight) / 2;
            }

            // In landscape the x origin is capped at scene width minus surface width: a 960-wide
            // scene on an 800-wide surface limits mX to 160.
            if (mSurfaceWidth > mSurfaceHeight) {
                sOGL.setViewport(Math.min(mX, mSceneWidth - mSurfaceWidth), mY,
                    mSceneWidth, mSceneHeight);
            } else {
                sOGL.setViewport(mX, mY, mSceneWidth, mSceneHeight);
            }
        }

        @Override
        public void postRender() {
            // nothing to do
        }

        @Override
        public Mode getMode() {
            return mRenderMode;
        }

        @Override
        public void postEvent(int type, long extra) {
            // Events posted before the first preRender creates the scene are dropped.
            if (sScene != null) {
                sScene.onCustomEvent(type, extra);
            }
        }
    }
}
