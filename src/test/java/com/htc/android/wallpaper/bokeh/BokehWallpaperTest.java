package com.htc.android.wallpaper.bokeh;

import static com.htc.android.wallpaper.WallpaperHost.runFrames;
import static com.htc.android.wallpaper.WallpaperHost.scene;
import static com.htc.android.wallpaper.WallpaperHost.show;
import static com.htc.android.wallpaper.WallpaperHost.swaps;
import static com.htc.android.wallpaper.WallpaperHost.viewport;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;
import android.util.Log;

import com.htc.android.mode10.Scene;
import com.htc.android.wallpaper.R;
import com.htc.android.wallpaper.Renderer;
import com.htc.android.wallpaper.WallpaperHost;
import com.htc.android.wallpaper.stubs.ShadowBokeh;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class BokehWallpaperTest {
    /**
     * Prefix of the command actions sent to the engine.
     */
    private static final String COMMAND = "com.htc.android.wallpaper.";

    @Test
    public void shownItDrawsTheSceneEvery45msUntilHidden() {
        ResolveInfo info = WallpaperHost.wallpapers().stream()
                .filter(i -> i.serviceInfo.name.equals(BokehWallpaper.class.getName())).findFirst().get();
        // The manifest entry must require BIND_WALLPAPER and point its wallpaper meta-data at
        // R.xml.bokeh.
        assertEquals("android.permission.BIND_WALLPAPER", info.serviceInfo.permission);
        assertEquals(R.xml.bokeh, info.serviceInfo.metaData.getInt(WallpaperService.SERVICE_META_DATA));

        WallpaperService.Engine engine = show(BokehWallpaper.class, false, 480, 800);
        // The scene field stays null until the first frame, so one 45 ms step must run before it
        // is read.
        runFrames(45);
        ShadowBokeh scene = scene(BokehWallpaper.class);
        assertEquals(RuntimeEnvironment.getApplication().getPackageResourcePath(), scene.path);
        int drawn = scene.framesDrawn;
        int swaps = swaps();
        runFrames(450);
        assertEquals(drawn + 10, scene.framesDrawn);
        assertEquals(swaps + 10, swaps());

        engine.onVisibilityChanged(false);
        // This step lets any frame already due finish before the baseline is taken, so only later
        // frames would count.
        runFrames(45);
        drawn = scene.framesDrawn;
        runFrames(450);
        assertEquals(drawn, scene.framesDrawn);

        engine.onVisibilityChanged(true);
        runFrames(450);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        runFrames(45);
        drawn = scene.framesDrawn;
        runFrames(450);
        assertEquals(drawn, scene.framesDrawn);
    }

    @Test
    public void anEngineThatGetsNoSurfaceLogsItAndDoesNotDraw() throws Exception {
        // The first engine is hidden so that it draws nothing and cannot disturb the count taken
        // below.
        show(BokehWallpaper.class, false, 480, 800).onVisibilityChanged(false);
        runFrames(45);
        int drawn = scene(BokehWallpaper.class).framesDrawn;
        // The render thread is held past setScene's one second wait, so no surface comes back.
        Renderer renderer = ReflectionHelpers.getStaticField(BokehWallpaper.class, "sOGL");
        CountDownLatch held = new CountDownLatch(1);
        // Blocks the render thread until held is counted down, so the next show waits out
        // setScene's timeout.
        renderer.post(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        show(BokehWallpaper.class, false, 480, 800);
        // Frees the render thread only after show has given up.
        held.countDown();
        assertTrue(ShadowLog.getLogsForTag("BokehWallpaper").stream()
                .anyMatch(l -> l.type == Log.WARN && l.msg.contains("cannot aquire renderer")));
        runFrames(450);
        // The engine that got no surface adds no frames, and the hidden one draws none either.
        assertEquals(drawn, scene(BokehWallpaper.class).framesDrawn);
    }

    @Test
    public void sceneSizeIsTheDesiredSizeElseTwiceTheShorterDisplaySide() {
        show(BokehWallpaper.class, false, 480, 800);
        runFrames(45);
        // With no desired size, a 480 by 800 display gives a width of 960, twice its shorter side
        // of 480, and a height of 800.
        assertArrayEquals(new int[] { 0, 0, 960, 800 }, viewport(BokehWallpaper.class));

        // Turning the display to 800 by 480 keeps 960 by 800, so the size does not follow
        // orientation.
        RuntimeEnvironment.setQualifiers("w800dp-h480dp");
        show(BokehWallpaper.class, false, 800, 480);
        runFrames(45);
        assertArrayEquals(new int[] { 0, 0, 960, 800 }, viewport(BokehWallpaper.class));

        // A desired height of zero is expected to leave the fallback size in place.
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).suggestDesiredDimensions(1000, 0);
        show(BokehWallpaper.class, false, 800, 480);
        runFrames(45);
        assertArrayEquals(new int[] { 0, 0, 960, 800 }, viewport(BokehWallpaper.class));

        // With both desired sides positive, they are used as is, and the scene gets the same
        // width.
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).suggestDesiredDimensions(1000, 900);
        show(BokehWallpaper.class, false, 800, 480);
        runFrames(45);
        assertArrayEquals(new int[] { 0, 0, 1000, 900 }, viewport(BokehWallpaper.class));
        assertEquals(1000, scene(BokehWallpaper.class).width);
    }

    @Test
    public void offsetsMoveTheViewportAPreviewIsCentredALandscapeSurfaceCapsX() {
        WallpaperService.Engine home = show(BokehWallpaper.class, false, 480, 800);
        home.onOffsetsChanged(0.5f, 0, 0.5f, 0, -240, -10);
        runFrames(45);
        assertArrayEquals(new int[] { -240, -10, 960, 800 }, viewport(BokehWallpaper.class));

        // A preview ignores the offset and centres the scene: (480 - 960) / 2 = -240.
        WallpaperService.Engine preview = show(BokehWallpaper.class, true, 480, 800);
        preview.onOffsetsChanged(0, 0, 0.5f, 0, 0, 0);
        runFrames(45);
        assertArrayEquals(new int[] { -240, 0, 960, 800 }, viewport(BokehWallpaper.class));

        WallpaperService.Engine landscape = show(BokehWallpaper.class, false, 800, 480);
        landscape.onOffsetsChanged(1, 0, 0.5f, 0, 300, 0);
        runFrames(45);
        // The x offset of 300 is capped at 160, which is the scene width 960 minus the surface
        // width 800.
        assertArrayEquals(new int[] { 160, 0, 960, 800 }, viewport(BokehWallpaper.class));
    }

    @Test
    public void commandsPauseResumeAndChangeSpeedOnceEach() {
        WallpaperService.Engine engine = show(BokehWallpaper.class, false, 480, 800);
        runFrames(45);
        ShadowBokeh scene = scene(BokehWallpaper.class);
        List<String> events = scene.events;
        // Drops start-up events so that only the ones from commands are compared.
        events.clear();

        engine.onCommand(COMMAND + "pause", 0, 0, 0, null, false);
        engine.onCommand(COMMAND + "pause", 0, 0, 0, null, false);
        // Lets a frame already due finish before the baseline is taken.
        runFrames(45);
        int drawn = scene.framesDrawn;
        int swaps = swaps();
        runFrames(450);
        assertEquals(drawn, scene.framesDrawn);
        assertEquals(swaps, swaps());

        engine.onCommand(COMMAND + "resume", 0, 0, 0, null, false);
        engine.onCommand(COMMAND + "resume", 0, 0, 0, null, false);
        runFrames(450);
        // A second resume does not raise the rate: 450 ms still gives ten frames.
        assertEquals(drawn + 10, scene.framesDrawn);

        engine.onCommand(COMMAND + "slow_motion", 0, 0, 0, null, false);
        engine.onCommand(COMMAND + "normal_speed", 0, 0, 0, null, false);
        // The expected list has one event each for pause and resume despite the repeats. The four
        // commands sent from here on add only 0x1003 and 0x1005.
        engine.onCommand(COMMAND + "fast", 0, 0, 0, null, false);
        engine.onCommand("android.wallpaper.tap", 0, 0, 0, null, false);
        // Events that the scene posts come back to it through the engine.
        Scene.postEvent(0x2000, 7);
        assertEquals(List.of("0x1001:0", "0x1002:0", "0x1003:0", "0x1005:0", "0x2000:7"), events);
    }
}
