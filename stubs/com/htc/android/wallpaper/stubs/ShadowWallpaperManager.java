/*
 * Stand-in for the system's wallpaper manager service: keeps the desired size that a launcher
 * suggests, for the whole system (0 until one is suggested). It replaces Robolectric's own shadow,
 * which breaks WallpaperManager on SDK 35.
 */
package com.htc.android.wallpaper.stubs;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {
    private static int sWidth, sHeight;

    @Implementation
    protected void suggestDesiredDimensions(int width, int height) {
        sWidth = width;
        sHeight = height;
    }

    @Implementation
    protected int getDesiredMinimumWidth() {
        return sWidth;
    }

    @Implementation
    protected int getDesiredMinimumHeight() {
        return sHeight;
    }

    @Resetter
    public static void reset() {
        sWidth = 0;
        sHeight = 0;
    }
}
