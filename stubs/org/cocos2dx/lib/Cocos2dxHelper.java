/*
 * Stand-in for the Cocos2d-x engine's helper (the engine is not rebuilt here). There is no GL
 * thread: a runnable meant for it runs at once, on the caller's thread.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {

	public static void runOnGLThread(final Runnable pRunnable) {
		pRunnable.run();
	}
}
