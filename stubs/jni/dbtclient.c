/*
 * Stand-in for the app's native network client libdbtclient.so (not part of this tree). Built by
 * the pom with gcc into target/libdbtclient.so; UserAppEnv loads it before libappJni.so. Its two
 * natives (UserAppEnv.sendDataByDbtClient, sendAndRecvByDbtClient) are declared but never called,
 * so the library only has to load.
 */
#include <jni.h>
