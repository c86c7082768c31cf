/*
 * Stand-in for the UC game SDK's GameParamInfo (cn.uc.gamesdk.open): the game's id and screen
 * orientation handed to initSdk.
 */
package cn.uc.gamesdk.open;

public class GameParamInfo {
	private int gameId;
	private UCOrientation orientation;

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public void setOrientation(UCOrientation orientation) {
		this.orientation = orientation;
	}

}
