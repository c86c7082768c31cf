/* Part of the stand-in server (see StubServer). */
package com.weltaria.stubserver;

import com.sun.net.httpserver.HttpServer;

class CtStubHandler {
	static void register(HttpServer server) {
	}
}
