/*
 * Passes Bluetooth events from Java into native code. Each public static on... method hands its
 * arguments unchanged to a matching static native method. The native library defining them must be
 * loaded before any callback fires, or the call throws UnsatisfiedLinkError. BluetoothLibrary's
 * delegate is the caller shown.
 */
package com.weltaria.game;

public class BluetoothGameHelper {
    public static void onScanDevice(String deivceName){
        BluetoothGameHelper.nativeOnScanDevice(deivceName);
    }
    
    public static void onScanDeviceEnd(){
        BluetoothGameHelper.nativeOnScanDeviceEnd();
    }
    
    public static void onReceiveMsgComplate(byte[] msg){
        BluetoothGameHelper.nativeOnReceiveMsgComplate(msg);
    }
    
    public static void onDisConnect(){
        BluetoothGameHelper.nativeOnDisConnect();
    }
    
    public static void onCreateServerComplate(int code){
        BluetoothGameHelper.nativeOnCreateServerComplate(code);
    }
    
    public static void onConnectionServerComplate(int code,String name){
        BluetoothGameHelper.nativeOnConnectionServerComplate(code,name);
    }
    
    public static void onConnectNewClient(String name){
        BluetoothGameHelper.nativeOnConnectNewClient(name);
    }
    
    public static void onOpenBluetoothComplate(int code){
        BluetoothGameHelper.nativeOnOpenBluetoothComplate(code);
    }
    
    /**
     * JNI binds each of these by class, method name and signature, so renaming, moving or changing
     * parameters breaks the link to the native side.
     */
    public static native void nativeOnOpenBluetoothComplate(int code);
    public static native void nativeOnConnectNewClient(String name);
    public static native void nativeOnConnectionServerComplate(int code,String name);
    public static native void nativeOnCreateServerComplate(int code);
    public static native void nativeOnDisConnect();
    public static native void nativeOnReceiveMsgComplate(byte[] msg);
    public static native void nativeOnScanDeviceEnd();
    public static native void nativeOnScanDevice(String deviceName);
}
