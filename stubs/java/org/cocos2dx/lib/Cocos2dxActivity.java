/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity (org.cocos2dx.lib, not part of this tree).
 * Only getContext() is called: the engine answers the activity that shows the game. Here the game
 * screen is MainGameAct, which registers itself as the app's main activity (UserApp.setMainAct),
 * so that is the activity answered; null before a game screen exists.
 */
package org.cocos2dx.lib;

import android.content.Context;

import com.weltaria.common.UserApp;

public class Cocos2dxActivity {

	public static Context getContext() {
		return UserApp.curApp().getMainAct();
	}
}
