/* Part of the stand-in server (see StubServer). */
package com.weltaria.stubserver;

import com.sun.net.httpserver.HttpServer;

class HotPatchStubHandler {
	static void register(HttpServer server) {
	}
}
