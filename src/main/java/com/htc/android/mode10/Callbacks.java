package com.htc.android.mode10;

/**
 * Callback interface for scene.
 * 
 */

public interface Callbacks {

	/**
	 * Mark the scene dirty so that it gets rendered.
	 */
	 public void setDirty();

	/**
	 * Post an event.
	 * 
	 * @param msgType
	 *            Message type defined by scene.
	 * @param arg
	 *            Message argument.
	 */
	 public void postEvent(int msgType, long arg);
}
