/*
 * Stand-in for the UC game SDK's SDKEventReceiver (cn.uc.gamesdk.even): the game subclasses it and
 * marks its event methods with @Subscribe; UCGameSdk calls them.
 */
package cn.uc.gamesdk.even;

public class SDKEventReceiver {
}
