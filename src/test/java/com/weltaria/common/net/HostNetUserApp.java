package com.weltaria.common.net;

/**
 * NetUserApp as the tests' application. Robolectric calls onTerminate after each test (Android calls
 * it only in emulated process environments, never on a device); UserApp.onTerminate exits the
 * process, which would end the test JVM, so the host skips it.
 */
public class HostNetUserApp extends NetUserApp {
	@Override
	public void onTerminate() {
	}
}
