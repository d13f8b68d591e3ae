package com.htc.android.wallpaper;

import static com.htc.android.wallpaper.WallpaperHost.swaps;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL11;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    private final Renderer mRenderer = new Renderer();
    private final TestScene mScene = new TestScene(
            new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());

    /**
     * A scene that counts its frames and records each message with the thread it arrived on. Its
     * two latches let a test catch the render thread inside a frame and hold it there.
     */
    private static class TestScene implements Renderer.Scene {
        final SurfaceHolder mHolder;
        Mode mMode = Mode.WHEN_DIRTY;
        boolean mDraws = true;
        int mFrames;
        /**
         * The first frame counts this down, so a test can wait until the render thread is inside
         * onRenderFrame.
         */
        final CountDownLatch mInFrame = new CountDownLatch(1);
        /**
         * With a count of zero, frames pass straight through. A test swaps in a latch of count one
         * to keep a frame open until it is counted down.
         */
        CountDownLatch mFrameMayEnd = new CountDownLatch(0);
        final List<String> mMessages = new ArrayList<>();

        TestScene(SurfaceHolder holder) {
            mHolder = holder;
        }

        public Mode getMode() {
            return mMode;
        }

        public void preRender() {
        }

        public void postRender() {
        }

        public boolean onRenderFrame() {
            mFrames++;
            mInFrame.countDown();
            try {
                // The wait is capped at one second, so a latch that is never released cannot stall
                // the render thread for good.
                mFrameMayEnd.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            // The tests expect a false return to skip the buffer swap: continuous frames that
            // return false add no swaps.
            return mDraws;
        }

        public void handleMessage(Message msg) {
            mMessages.add(msg.what + " on " + Thread.currentThread().getName());
        }

        public SurfaceHolder getSurfaceHolder() {
            return mHolder;
        }
    }

    @After
    public void release() {
        // The viewport test releases the renderer itself, which leaves GL null, so this release
        // runs only when a test left EGL up.
        if (mRenderer.getGL() != null) {
            mRenderer.release();
        }
    }

    private HandlerThread thread() {
        return ReflectionHelpers.getField(mRenderer, "mRenderThread");
    }

    private void run(long millis) {
        // Advances the render looper's clock by millis and runs every task due in that span; with
        // zero it runs only what is already due.
        shadowOf(thread().getLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void setSceneAnswersTrueOnlyWithARealSurface() throws Exception {
        mRenderer.init();
        // A scene with a null SurfaceHolder gets no surface: setScene answers false, GL stays null
        // and requestRender refuses.
        assertFalse(mRenderer.setScene(new TestScene(null), 1000));
        assertNull(mRenderer.getGL());
        assertFalse(mRenderer.requestRender());

        assertTrue(mRenderer.setScene(mScene, 1000));
        assertNotNull(mRenderer.getGL());
        assertTrue(mRenderer.setScene(mScene, 0));
    }

    @Test
    public void requestRenderDrawsOnceWhenDirtyAndEvery45msWhenContinuous() throws Exception {
        mRenderer.init();
        mRenderer.setScene(mScene, 1000);
        int swaps = swaps();
        assertTrue(mRenderer.requestRender());
        run(450);
        assertEquals(1, mScene.mFrames);
        assertEquals(swaps + 1, swaps());

        mScene.mMode = Renderer.Scene.Mode.CONTINUOUS;
        mScene.mDraws = false;
        mRenderer.requestRender();
        run(450);
        // In CONTINUOUS mode, 450 ms gives frames at 0, 45, and so on up to 450, which is 11 on
        // top of the earlier frame. Because these frames return false, the swap count stays put.
        assertEquals(1 + 11, mScene.mFrames);
        assertEquals(swaps + 1, swaps());
    }

    @Test
    public void sceneMessagesAndRunnablesRunOnTheRenderThread() throws Exception {
        mRenderer.init();
        assertFalse(mRenderer.postMessage(Renderer.Scene.MSG_BASE, null));
        mRenderer.setScene(mScene, 1000);
        // Only codes from MSG_BASE to MSG_END inclusive are accepted; the expected output shows
        // these are 4096 and 8191.
        assertFalse(mRenderer.postMessage(Renderer.Scene.MSG_BASE - 1, null));
        assertFalse(mRenderer.postMessage(Renderer.Scene.MSG_END + 1, null));
        assertTrue(mRenderer.postMessage(Renderer.Scene.MSG_BASE, null));
        assertTrue(mRenderer.postMessage(Renderer.Scene.MSG_END, null));
        List<String> ran = new ArrayList<>();
        mRenderer.post(() -> ran.add(Thread.currentThread().getName()));
        // Queued messages and runnables run only here, on the thread named Renderer render thread.
        run(0);
        assertEquals(List.of("4096 on Renderer render thread", "8191 on Renderer render thread"),
                mScene.mMessages);
        assertEquals(List.of("Renderer render thread"), ran);
    }

    @Test
    public void viewportGlAndInfoNeedEglUntilReleased() throws Exception {
        // Before init there is no EGL: setViewport answers false, GL is null and showInfo throws
        // IllegalStateException.
        assertFalse(mRenderer.setViewport(0, 0, 1, 1));
        assertNull(mRenderer.getGL());
        assertThrows(IllegalStateException.class, mRenderer::showInfo);

        mRenderer.init();
        mRenderer.setScene(mScene, 1000);
        assertTrue(mRenderer.setViewport(-240, 0, 960, 800));
        int[] viewport = new int[4];
        mRenderer.getGL().glGetIntegerv(GL11.GL_VIEWPORT, viewport, 0);
        assertArrayEquals(new int[] { -240, 0, 960, 800 }, viewport);
        mRenderer.showInfo();
        run(0);
        assertTrue(ShadowLog.getLogsForTag("Renderer info").stream()
                .anyMatch(l -> l.msg.contains("EGL version: 1.4")));
        mRenderer.renice(-4);
        assertEquals(-4, Process.getThreadPriority(thread().getThreadId()));

        // Released while the render thread draws a frame: the frame still swaps, then EGL goes.
        int swaps = swaps();
        mScene.mFrameMayEnd = new CountDownLatch(1);
        mRenderer.requestRender();
        mScene.mInFrame.await(1, TimeUnit.SECONDS);
        mRenderer.release();
        mScene.mFrameMayEnd.countDown();
        // release is expected to end the render thread once the held frame returns; join waits at
        // most one second.
        thread().join(1000);
        assertFalse(thread().isAlive());
        assertEquals(swaps + 1, swaps());
        assertFalse(mRenderer.setViewport(0, 0, 1, 1));
        assertNull(mRenderer.getGL());
    }
}
