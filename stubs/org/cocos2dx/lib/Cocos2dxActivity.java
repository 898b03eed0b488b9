/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt here): a plain activity.
 * The real one hosts the game's GL view; here the content stays an empty frame.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
