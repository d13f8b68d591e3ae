/*
 * Stand-in for the device's EGL (the real class binds to the native EGL driver, which cannot load
 * here). It has one display, one config, contexts, window surfaces for a SurfaceHolder and
 * make-current, and counts swaps; it draws nothing. Calls that nothing in the project makes throw.
 */
package com.google.android.gles_jni;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);
    private static final EGLConfig CONFIG = new EGLConfigImpl(1);

    /** Buffers swapped on a live surface, for the tests to read. */
    public int swaps;

    private final Set<EGLSurface> mSurfaces = new HashSet<>();
    private long mNextHandle = 1;
    private int mError = EGL_SUCCESS;

    private synchronized boolean result(int error) {
        mError = error;
        return error == EGL_SUCCESS;
    }

    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return DISPLAY;
    }

    /**
     * Reports EGL 1.4 for any display, where the device reports its driver's version.
     */
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        majorMinor[0] = 1;
        majorMinor[1] = 4;
        return result(EGL_SUCCESS);
    }

    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size,
            int[] numConfig) {
        // Ignores the attributes and size and always returns its single config, where the device
        // returns only configs that match the attributes.
        configs[0] = CONFIG;
        numConfig[0] = 1;
        return result(EGL_SUCCESS);
    }

    public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config,
            EGLContext share, int[] attribs) {
        result(EGL_SUCCESS);
        return new EGLContextImpl(mNextHandle++);
    }

    /** Like the device's: only a SurfaceHolder (of the caller's own class loader) is a window. */
    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config,
            Object window, int[] attribs) {
        try {
            if (window == null || !Class.forName("android.view.SurfaceHolder", false,
                    window.getClass().getClassLoader()).isInstance(window)) {
                throw new UnsupportedOperationException("window must be a SurfaceHolder: " + window);
            }
        } catch (ClassNotFoundException e) {
            throw new UnsupportedOperationException(e);
        }
        EGLSurface surface = new EGLSurfaceImpl(mNextHandle++);
        mSurfaces.add(surface);
        result(EGL_SUCCESS);
        return surface;
    }

    public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read,
            EGLContext context) {
        // Only checks that each surface is still live. The context is ignored and nothing is bound
        // to the calling thread, unlike on the device.
        boolean live = (draw == EGL_NO_SURFACE || mSurfaces.contains(draw))
                && (read == EGL_NO_SURFACE || mSurfaces.contains(read));
        return result(live ? EGL_SUCCESS : EGL_BAD_SURFACE);
    }

    public synchronized int eglGetError() {
        int error = mError;
        mError = EGL_SUCCESS;
        return error;
    }

    public synchronized boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        if (!mSurfaces.contains(surface)) {
            return result(EGL_BAD_SURFACE);
        }
        swaps++;
        return result(EGL_SUCCESS);
    }

    public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return result(mSurfaces.remove(surface) ? EGL_SUCCESS : EGL_BAD_SURFACE);
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        // Destroys nothing and always succeeds, even for an unknown context, unlike the device.
        return result(EGL_SUCCESS);
    }

    public synchronized boolean eglTerminate(EGLDisplay display) {
        mSurfaces.clear();
        return result(EGL_SUCCESS);
    }

    public String eglQueryString(EGLDisplay display, int name) {
        return name == EGL_VERSION ? "1.4 stand-in" : name == EGL_VENDOR ? "stubs/ EGL stand-in" : "";
    }

    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { throw unused(); }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { throw unused(); }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { throw unused(); }
    public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { throw unused(); }
    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { throw unused(); }
    public EGLContext eglGetCurrentContext() { throw unused(); }
    public EGLDisplay eglGetCurrentDisplay() { throw unused(); }
    public EGLSurface eglGetCurrentSurface(int readdraw) { throw unused(); }
    public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { throw unused(); }
    public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { throw unused(); }
    public boolean eglReleaseThread() { throw unused(); }
    public boolean eglWaitGL() { throw unused(); }
    public boolean eglWaitNative(int engine, Object bindTarget) { throw unused(); }

    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("not used by the project: not in the stand-in");
    }
}
