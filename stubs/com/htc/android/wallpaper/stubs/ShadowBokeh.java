/*
 * Stand-in for the native library mode10_wallpapers, which draws the scenes (a renderer, not
 * rebuilt here): receives Bokeh's native methods, records what the scene is given and answers as
 * a scene that drew. Robolectric makes the library load a no-op for a shadowed class.
 */
package com.htc.android.wallpaper.stubs;

import com.htc.android.wallpaper.bokeh.Bokeh;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Bokeh.class)
public class ShadowBokeh {
    /** onSurfaceCreated's resource path and size, and the last size that onSurfaceChanged gave. */
    public volatile String path;
    public volatile int createdWidth, createdHeight, width, height;
    public volatile int framesDrawn;
    /** Custom events received, as "0x1001:0". */
    public final List<String> events = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean onSurfaceCreated(String path, int width, int height) {
        this.path = path;
        createdWidth = width;
        createdHeight = height;
        return onSurfaceChanged(width, height);
    }

    @Implementation
    protected boolean onSurfaceChanged(int width, int height) {
        this.width = width;
        this.height = height;
        return true;
    }

    @Implementation
    protected boolean onDrawFrame() {
        framesDrawn++;
        return true;
    }

    @Implementation
    protected void onCustomEvent(int type, long extra) {
        events.add("0x" + Integer.toHexString(type) + ":" + extra);
    }
}
