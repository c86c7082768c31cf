/*
 * Part of the stand-in server (see StubServer): the H5 hot-patch server's quary.do.
 * It decodes ENCODE_DATA (the native stand-in's jniCall("3") encoding: hex of the UTF-8 bytes of
 * "key=value&..."), compares the client's lastupver with stubs/data/hotpatch/current.properties
 * (upver, zip) and answers {"result":[{"upver":..,"upurl":..}]} when the client is older, else
 * {"result":[]}. The zip itself is a static file under stubs/data/www/hotpatch/.
 */
package com.weltaria.stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class HotPatchStubHandler {
	static void register(HttpServer server) {
		server.createContext("/HotPatchServer/hotpatch/quary.do", ex -> {
			Map<String, String> data = decode(StubServer.params(ex).get("ENCODE_DATA"));
			if (data == null) {
				StubServer.send(ex, 400, "{\"errorMessage\":\"bad ENCODE_DATA\"}");
				return;
			}
			Properties cur = new Properties();
			try (Reader r = new FileReader(new File(StubServer.dataDir, "hotpatch/current.properties"), StandardCharsets.UTF_8)) {
				cur.load(r);
			}
			String upver = cur.getProperty("upver");
			String result = "";
			if (Long.parseLong(data.getOrDefault("lastupver", "0")) < Long.parseLong(upver)) {
				result = "{\"upver\":\"" + upver + "\",\"upurl\":\"http://" + StubServer.ADDR + "/hotpatch/" + cur.getProperty("zip") + "\"}";
			}
			StubServer.send(ex, 200, "{\"result\":[" + result + "]}");
		});
	}

	/** hex of UTF-8 "k=v&k=v" back to its pairs; null when it is not such hex. */
	static Map<String, String> decode(String hex) throws IOException {
		if (hex == null || hex.length() % 2 != 0) return null;
		byte[] bytes = new byte[hex.length() / 2];
		try {
			for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		} catch (NumberFormatException e) {
			return null;
		}
		Map<String, String> res = new HashMap<String, String>();
		for (String part : new String(bytes, StandardCharsets.UTF_8).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) res.put(part.substring(0, eq), part.substring(eq + 1));
		}
		return res;
	}
}
