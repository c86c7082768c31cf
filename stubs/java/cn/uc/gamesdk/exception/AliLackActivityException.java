/*
 * Stand-in for the UC game SDK's AliLackActivityException (cn.uc.gamesdk.exception): thrown when a
 * call that needs an Activity gets none.
 */
package cn.uc.gamesdk.exception;

public class AliLackActivityException extends Exception {
	public AliLackActivityException() {
		super("activity is null");
	}
}
