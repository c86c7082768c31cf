/*
 * Stand-in for the UC game SDK's SDKParams (cn.uc.gamesdk.param): named parameters of an SDK call.
 */
package cn.uc.gamesdk.param;

import java.util.HashMap;

public class SDKParams extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
