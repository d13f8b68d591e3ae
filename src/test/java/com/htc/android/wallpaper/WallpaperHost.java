package com.htc.android.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.htc.android.wallpaper.bokeh.BokehWallpaper;
import com.htc.android.wallpaper.ribbons.RibbonsWallpaper;
import com.htc.android.wallpaper.stubs.ShadowBokeh;
import com.htc.android.wallpaper.stubs.ShadowEngine;

import java.time.Duration;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the Android system's part in showing one wallpaper and prints what happened.
 * mvn test -Dtest=WallpaperHost -Dwallpaper=bokeh (or ribbons), each in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class WallpaperHost {
    private static final String[] COMMANDS = { "pause", "resume", "slow_motion", "normal_speed" };

    @Test
    public void show() {
        ShadowLog.stream = System.out;
        Class<? extends WallpaperService> service = "ribbons".equals(System.getProperty("wallpaper"))
                ? RibbonsWallpaper.class : BokehWallpaper.class;
        for (ResolveInfo info : wallpapers()) {
            System.out.println("found " + info.serviceInfo.name + " (" + info.serviceInfo.permission
                    + ", process " + info.serviceInfo.processName + ")");
        }

        WallpaperService.Engine engine = show(service, false, 480, 800);
        print(service, "shown on a 480x800 surface");
        ShadowBokeh scene = scene(service);
        System.out.println("scene created: " + scene.path + " " + scene.createdWidth + "x"
                + scene.createdHeight);
        engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -240, 0);
        print(service, "offsets -240,0");
        for (String command : COMMANDS) {
            engine.onCommand("com.htc.android.wallpaper." + command, 0, 0, 0, null, false);
            print(service, command);
        }
        engine.onVisibilityChanged(false);
        print(service, "hidden");
        System.out.println("events: " + scene.events);
    }

    private static void print(Class<?> service, String step) {
        int before = scene(service) == null ? 0 : scene(service).framesDrawn;
        runFrames(450);
        int[] viewport = viewport(service);
        System.out.printf("%s: %d frames drawn in 450 ms, viewport %d,%d %dx%d%n", step,
                scene(service).framesDrawn - before, viewport[0], viewport[1], viewport[2], viewport[3]);
    }

    /** The wallpaper services that the system finds in the manifest. */
    public static List<ResolveInfo> wallpapers() {
        return RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
    }

    /** Binds the service, creates and attaches an engine, hands it a surface and shows it. */
    public static WallpaperService.Engine show(Class<? extends WallpaperService> serviceClass,
            boolean preview, int width, int height) {
        WallpaperService service = Robolectric.buildService(serviceClass,
                new Intent(WallpaperService.SERVICE_INTERFACE)).create().bind().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        ((ShadowEngine) Shadow.extract(engine)).attach(service, preview);
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, width, height);
        engine.onVisibilityChanged(true);
        return engine;
    }

    /** Lets the wallpapers' render thread run on Robolectric's clock: a frame each 45 ms. */
    public static void runFrames(long millis) {
        Looper render = ShadowLooper.getAllLoopers().stream()
                .filter(l -> l.getThread().getName().equals("Renderer render thread")).findFirst().get();
        shadowOf(render).idleFor(Duration.ofMillis(millis));
    }

    /** What the wallpaper's scene has been given, or null before its first frame. */
    public static ShadowBokeh scene(Class<?> service) {
        Object scene = ReflectionHelpers.getStaticField(service, "sScene");
        return scene == null ? null : Shadow.extract(scene);
    }

    /** Buffers swapped so far by the EGL stand-in. */
    public static int swaps() {
        return ReflectionHelpers.getField(EGLContext.getEGL(), "swaps");
    }

    /** The viewport last set on the wallpaper's renderer: x, y, width, height. */
    public static int[] viewport(Class<?> service) {
        int[] viewport = new int[4];
        Renderer renderer = ReflectionHelpers.getStaticField(service, "sOGL");
        renderer.getGL().glGetIntegerv(GL11.GL_VIEWPORT, viewport, 0);
        return viewport;
    }
}
