/*
 * Registers the URL parsers for the login and web-view screens and maps the name "TraceLog" to an
 * activity class with CtUrlHelper; init runs both steps in order.
 */
package com.weltaria.common.helpers;

import com.weltaria.common.act.LoginActivity;
import com.weltaria.common.act.ShowWebView;
import com.weltaria.common.ct.CtUrlHelper;

public class UrlParseres {
	public void registerParsers()
	{
		CtUrlHelper.registerParser(new LoginActivity.LoginUrlParser());
		CtUrlHelper.registerParser(new ShowWebView.ShowWebUrlParser());
	}
	
	public void registerActParsers()
	{
		CtUrlHelper.registerActParser("TraceLog", "com.weltaria.common.ct.TraceLogActivity");
	}
	
	public void init()
	{
		registerParsers();
		registerActParsers();
	}

}
