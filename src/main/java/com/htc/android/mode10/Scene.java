/*
 * Abstract base for drawable scenes. Its event and lifecycle hooks do nothing and return false
 * unless a subclass overrides them. One static callback slot, shared by every scene, forwards
 * dirty marks and events outward.
 */
package com.htc.android.mode10;

/**
 * Wallpaper can contains multiple scenes. A scene should be a basic drawable
 * unit, ex., rain, trees, sky etc.
 * 
 */
public abstract class Scene {

	/**
	 * Action codes passed as the action argument of onMotionEvent.
	 */
	public static final int ACTION_DOWN = 0;

	public static final int ACTION_UP = 1;

	public static final int ACTION_MOVE = 2;

	public static final int ACTION_CANCEL = 3;

	public static final int KEY_RELEASE = 0;

	public static final int KEY_PRESS = 1;
	
	/**
	 * Written under the Scene.class lock, which is the same lock the static synchronized setDirty
	 * and postEvent hold, so registering or unregistering cannot interleave with a forward.
	 */
	private static Callbacks sCallbacks = null;
	
	public void registerCallbacks(Callbacks callbacks) {
		synchronized (Scene.class) {
			sCallbacks = callbacks;
		}
	}
	
	public void unregisterCallbacks() {
		synchronized (Scene.class) {
			sCallbacks = null;
		}
	}
	
	protected static Scene sSingleton = null;
	
	protected static Scene getInstance() {

		return null;
	}

	/**
	 * Dropped silently while no callbacks are registered, for example before registerCallbacks or
	 * after unregisterCallbacks.
	 */
	public static synchronized void setDirty() {
		if (sCallbacks != null) {
			sCallbacks.setDirty();
		}
	}

	public static synchronized void postEvent(int msgType, long arg) {
		if (sCallbacks != null) {
			sCallbacks.postEvent(msgType, arg);
		}
	}

	public boolean onSurfaceCreated(String strResourcePath, int w, int h) {

		return false;
	}

	public boolean onSurfaceChanged(int width, int height) {

		return false;
	}

	public void onCleanup() {

		return;
	}

	public boolean onDrawFrame() {

		return false;
	}

	public void onCustomEvent(int msgType, long arg) {

		return;
	}

	public boolean onKeyEvent(int keyType, int data) {

		return false;
	}

	public boolean onTrackballEvent(long when, int keyType, float x, float y) {

		return false;
	}

	public boolean onMotionEvent(long when, int action, float x, float y, float pressure, float size,
			int keyType) {

		return false;
	}
}
