/*
 * Runs an OpenGL live wallpaper drawn by the native Ribbons scene through one Renderer shared by
 * every engine of this service. Each GLEngine takes its scene size from dimension resources, gives
 * itself to the renderer on a surface change and on becoming visible, and turns continuous drawing
 * on or off with visibility. For each frame, onRenderFrame calls preRender, which creates or
 * rebinds the static scene and sets the viewport, and then draws. Touches raise the renderer
 * thread's priority while a finger is down and are posted to the renderer.
 */
package com.htc.android.wallpaper.ribbons;

import android.content.res.Resources;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.htc.android.mode10.Callbacks;
import com.htc.android.mode10.Scene;
import com.htc.android.wallpaper.R;
import com.htc.android.wallpaper.Renderer;

public class RibbonsWallpaper extends WallpaperService {
    static final String LOG_TAG = "Ribbons Wallpaper";
    static final boolean localLOGV = false;
    static final boolean localLOGD = false;

    /**
     * Shared native scene, created by the first preRender and rebound to whichever engine renders
     * next.
     */
    private static Scene sScene = null;

    private static Renderer sOGL = new Renderer();

    private WallpaperService.Engine mWallpaperEngine;
    private WallpaperService.Engine mPreviewEngine;

    static {
        // Initializes the shared renderer once, when the class loads.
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

    private class GLEngine extends WallpaperService.Engine implements Renderer.Scene, Callbacks {
        private static final int MSG_TOUCH = 0x1000;
        private static final int EVENT_CHANGE_OFFSETS = 1;

        private Mode mRenderMode;
        private int mX;
        private int mY;
        int mSceneWidth;
        int mSceneHeight;

        int mSurfaceWidth;
        int mSurfaceHeight;
        int mFormat;

        private GLEngine() {
            mRenderMode = Mode.WHEN_DIRTY;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(false);

            if (isPreview()) {
                mPreviewEngine = this;
            } else {
                mWallpaperEngine = this;
            }

            // Scene size comes from the scene_width and scene_height resources, converted to whole
            // pixels for the device density.
            Resources r = getResources();
            mSceneWidth = r.getDimensionPixelSize(R.dimen.scene_width);
            mSceneHeight = r.getDimensionPixelSize(R.dimen.scene_height);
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
                // Waits up to 1 s for the shared renderer to take this engine. If the wait is
                // interrupted, the error is logged and setup continues.
                sOGL.setScene(this, Renderer.WAIT_READY_TIMEOUT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Runs even when setScene returned false or the wait was interrupted.
            sOGL.showInfo();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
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
            mX = xPixelOffset;
            mY = yPixelOffset;
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Raises the renderer thread to display priority on touch down and restores the
            // default on lift. Other actions leave the priority unchanged.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    sOGL.renice(Process.THREAD_PRIORITY_DISPLAY);
                    break;
                case MotionEvent.ACTION_UP:
                    sOGL.renice(Process.THREAD_PRIORITY_DEFAULT);
                    break;
            }

            // The event goes to the renderer's queue, and default handling runs only when
            // postMessage reports that the event was not wanted.
            boolean wantsIt = sOGL.postMessage(MSG_TOUCH, event);
            if (!wantsIt) {
                super.onTouchEvent(event);
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                try {
                    // The result is not checked, so go runs whether or not the renderer was
                    // claimed.
                    sOGL.setScene(this, Renderer.WAIT_READY_TIMEOUT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                go();
            } else {
                stop();
            }
        }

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
            // There is no pause state here, so a frame is drawn whenever the scene exists.
            if (sScene == null) {
                return false;
            } else {
                final long start = SystemClock.elapsedRealtime();
                sScene.onDrawFrame();
                final long elapsed = SystemClock.elapsedRealtime() - start;

                return true;
            }
        }

        @Override
        public void preRender() {
            if (sScene == null) {
                sScene = Ribbons.getInstance();
                sScene.registerCallbacks(this);
                sScene.onSurfaceCreated(getPackageResourcePath(), mSceneWidth, mSceneHeight);
                sScene.onSurfaceChanged(mSceneWidth, mSceneHeight);
            } else {
                /* The scene already exists: bind it to this engine's
                 * callbacks and scene size again.
                 */
                sScene.registerCallbacks(this);
                sScene.onSurfaceChanged(mSceneWidth, mSceneHeight);
            }

            // Preview centers the scene on the surface, and other engines keep the launcher
            // offsets. Unlike the landscape case elsewhere, the origin is passed through uncapped.
            if (isPreview()) {
                mX = (mSurfaceWidth - mSceneWidth) / 2;
                mY = (mSurfaceHeight - mSceneHeight) / 2;
            }
            sOGL.setViewport(mX, mY, mSceneWidth, mSceneHeight);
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
            // Expects sScene to exist, which holds once preRender has run at least once.
            sScene.onCustomEvent(type, extra);
        }
    }

}
