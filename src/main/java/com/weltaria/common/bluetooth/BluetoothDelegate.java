/*
 * Callbacks for the results of turning Bluetooth on, scanning, creating a server, connecting,
 * receiving data and disconnecting. Every method is abstract, so a subclass must implement all of
 * them.
 */
package com.weltaria.common.bluetooth;

public abstract class BluetoothDelegate {
    public BluetoothDelegate() {
    }

    public abstract void onConnectNewClient(String bluetoothName);

    public abstract void onConnectionServerComplate(int resultCode, String bluetoothName);

    public abstract void onOpenBluetoothComplate(int resultCode);

    public abstract void onReceiveMsgComplate(byte[] msg);

    public abstract void onScanning(String blutoothName);

    public abstract void onScanningEnd();

    public abstract void onDisConnect();

    public abstract void onCreateServerComplate(int resultCode);
}
