package com.htc.android.wallpaper.ribbons;

import static com.htc.android.wallpaper.WallpaperHost.runFrames;
import static com.htc.android.wallpaper.WallpaperHost.scene;
import static com.htc.android.wallpaper.WallpaperHost.show;
import static com.htc.android.wallpaper.WallpaperHost.viewport;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.pm.ServiceInfo;
import android.service.wallpaper.WallpaperService;

import com.htc.android.wallpaper.R;
import com.htc.android.wallpaper.WallpaperHost;
import com.htc.android.wallpaper.stubs.ShadowBokeh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RibbonsWallpaperTest {

    @Test
    public void shownItDrawsTheResourceSizedSceneEvery45ms() {
        ServiceInfo info = WallpaperHost.wallpapers().stream().map(i -> i.serviceInfo)
                .filter(i -> i.name.equals(RibbonsWallpaper.class.getName())).findFirst().get();
        assertEquals("android.permission.BIND_WALLPAPER", info.permission);
        // Unlike Bokeh, this service is expected to run in a process of its own, named with the
        // ribbons suffix.
        assertEquals("com.htc.android.wallpaper:ribbons", info.processName);
        assertEquals(R.xml.ribbons, info.metaData.getInt(WallpaperService.SERVICE_META_DATA));

        // The display (320x470 here) plays no part: the size is dimen/scene_width and scene_height.
        show(RibbonsWallpaper.class, false, 480, 800);
        runFrames(45);
        ShadowBokeh scene = scene(RibbonsWallpaper.class);
        assertEquals(RuntimeEnvironment.getApplication().getPackageResourcePath(), scene.path);
        assertEquals(960, scene.createdWidth);
        assertEquals(800, scene.createdHeight);
        int drawn = scene.framesDrawn;
        runFrames(450);
        // Ten frames in 450 ms, one each 45 ms.
        assertEquals(drawn + 10, scene.framesDrawn);
    }

    @Test
    public void offsetsMoveTheViewportAPreviewIsCentredWithNoLandscapeCap() {
        WallpaperService.Engine landscape = show(RibbonsWallpaper.class, false, 800, 480);
        landscape.onOffsetsChanged(1, 0, 0.5f, 0, 300, -10);
        runFrames(45);
        // The x offset of 300 is kept, where Bokeh caps it at 960 minus 800, which is 160; the y
        // of -10 passes through too.
        assertArrayEquals(new int[] { 300, -10, 960, 800 }, viewport(RibbonsWallpaper.class));

        show(RibbonsWallpaper.class, true, 480, 800).onOffsetsChanged(0, 0, 0.5f, 0, 0, 0);
        runFrames(45);
        // A preview ignores the offsets and centres the scene: (480 - 960) / 2 = -240.
        assertArrayEquals(new int[] { -240, 0, 960, 800 }, viewport(RibbonsWallpaper.class));
    }
}
