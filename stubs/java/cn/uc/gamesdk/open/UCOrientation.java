/*
 * Stand-in for the UC game SDK's UCOrientation (cn.uc.gamesdk.open).
 */
package cn.uc.gamesdk.open;

public enum UCOrientation {
	PORTRAIT
}
