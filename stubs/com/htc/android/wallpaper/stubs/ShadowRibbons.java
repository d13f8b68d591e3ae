/*
 * Stand-in for the native library mode10_wallpapers for the Ribbons scene: the same records and
 * answers as ShadowBokeh (Robolectric takes only the methods that a shadow declares itself).
 */
package com.htc.android.wallpaper.stubs;

import com.htc.android.wallpaper.ribbons.Ribbons;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Ribbons.class)
public class ShadowRibbons extends ShadowBokeh {
    @Implementation
    @Override
    protected boolean onSurfaceCreated(String path, int width, int height) {
        return super.onSurfaceCreated(path, width, height);
    }

    @Implementation
    @Override
    protected boolean onSurfaceChanged(int width, int height) {
        return super.onSurfaceChanged(width, height);
    }

    @Implementation
    @Override
    protected boolean onDrawFrame() {
        return super.onDrawFrame();
    }

    @Implementation
    @Override
    protected void onCustomEvent(int type, long extra) {
        super.onCustomEvent(type, extra);
    }
}
