/*
 * Stand-in for the system's side of a wallpaper engine: what attaching it gives. The system's
 * wrapper holds the preview flag and the caller that SurfaceHolder.setFormat posts surface
 * updates to; here attach() sets both, and the system's relayout is left out (the host hands the
 * engine its surface itself).
 */
package com.htc.android.wallpaper.stubs;

import android.content.Context;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.android.internal.os.HandlerCaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(WallpaperService.Engine.class)
public class ShadowEngine {
    @RealObject
    private WallpaperService.Engine mEngine;
    private volatile boolean mPreview;

    public void attach(Context context, boolean preview) {
        mPreview = preview;
        ReflectionHelpers.setField(mEngine, "mCaller",
                new HandlerCaller(context, Looper.getMainLooper(), msg -> { }, true));
    }

    @Implementation
    protected boolean isPreview() {
        return mPreview;
    }
}
