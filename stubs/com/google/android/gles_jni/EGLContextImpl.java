/*
 * Stand-in for the device's EGL context (the real one hands out the native GL). Its GL11 keeps
 * what glViewport is given and answers glGetIntegerv(GL_VIEWPORT) and glGetString; it draws
 * nothing, and other GL calls throw.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL11;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;
    private GL mGL;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public synchronized GL getGL() {
        if (mGL == null) {
            int[] viewport = new int[4];
            mGL = (GL) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class },
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                        case "glViewport":
                            for (int i = 0; i < 4; i++) {
                                viewport[i] = (Integer) args[i];
                            }
                            return null;
                        case "glGetIntegerv":
                            if ((Integer) args[0] == GL11.GL_VIEWPORT && args[1] instanceof int[]) {
                                System.arraycopy(viewport, 0, (int[]) args[1], (Integer) args[2], 4);
                                return null;
                            }
                            break;
                        case "glGetString":
                            // Every name other than GL_VERSION gets the same fixed text here,
                            // where the device's GL reports its own vendor, renderer and
                            // extensions.
                            return (Integer) args[0] == GL11.GL_VERSION ? "OpenGL ES 2.0 stand-in"
                                    : "stubs/ GL stand-in";
                        }
                        throw new UnsupportedOperationException(method.getName() + " is not in the stand-in");
                    });
        }
        return mGL;
    }
}
