/*
 * Opens an outgoing RFCOMM connection to one chosen remote device and, once it connects, hands the
 * socket to a BluetoothConnectedThread that does all later reading and writing. The constructor
 * only creates the socket, and run blocks in connect on the new thread, then reports failure or
 * success to the Handler. sendData, getData and cancel all forward to the connected thread, so
 * they have no effect until connect has succeeded.
 */
package com.weltaria.common.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.util.UUID;

/**
 * <b>蓝牙客户端数据处理</b>*/

public class BluetoothClientThread extends Thread {
    private final BluetoothDevice mmDevice;
    private final BluetoothSocket mmSocket;
    private BluetoothConnectedThread mConnectedThread;

    /**
     * Must match the UUID the server thread listens with, or connect cannot find the remote
     * service.
     */
    private static final UUID MY_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler mHandler;

    private BluetoothAdapter mBluetoothAdapter;

    public BluetoothClientThread(BluetoothDevice device, BluetoothAdapter adapter,
                                 Handler handler) {
        BluetoothSocket tmp = null;
        mmDevice = device;
        mBluetoothAdapter = adapter;
        mHandler = handler;

        try {
            // This only creates the socket; no connection is attempted until run calls connect.
            tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
        } catch (IOException e) {
        }
        mmSocket = tmp;
    }


    public void run() {
        // Cancel discovery before connecting
        mBluetoothAdapter.cancelDiscovery();

        try {
            // Connect the device through the socket. This will block
            // until it succeeds or throws an exception
            mmSocket.connect();
        } catch (Exception connectException) {
            // Unable to connect, or no socket could be created; close the socket and get out
            mHandler.sendMessage(mHandler.obtainMessage(BluetoothConstant.MSG_CONNECTED_TO_SERVER_ERROR, connectException));
            // After a failed connect no connected thread is ever created, so sendData keeps
            // returning false and getData keeps returning null for this instance.
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException closeException) {
            }
            return;
        }
        // Do work to manage the connection (in a separate thread)
        manageConnectedSocket(mmSocket);
    }

    // hand the connected socket over to a data thread
    private void manageConnectedSocket(BluetoothSocket mmSocket) {
        // The success message carries the connected socket as obj and is posted before the reading
        // thread starts.
        mHandler.sendMessage(mHandler.obtainMessage(BluetoothConstant.MSG_CONNECTED_TO_SERVER, mmSocket));
        mConnectedThread = new BluetoothConnectedThread(mmSocket, mHandler);
        mConnectedThread.start();
    }

    // shutdown  thread
    public void cancel() {
        // Before a connection exists this does nothing and sends no message. stopRun clears the
        // read loop's flag, and closing the socket in cancel makes a blocked read throw so the
        // loop can end.
        if (mConnectedThread != null) {
            mConnectedThread.stopRun();
            mConnectedThread.cancel();
            mHandler.sendEmptyMessage(BluetoothConstant.MSG_CLIENT_OUT);
        }

    }

    //  send message
    public boolean sendData(byte[] data) {
        if (mConnectedThread != null) {
            System.out.println(String.format("发送消息,%s-sendData 消息长度为:%d", BluetoothAdapter.class.getName(), data.length));
            return mConnectedThread.write(data);
        } else {
            return false;
        }
    }

    //get  msg
    public byte[] getData(int lenght) {
        // Returns at most lenght already-buffered bytes. Null means there is no connection; an
        // empty array means nothing has arrived yet.
        if (mConnectedThread != null) {
            return mConnectedThread.getMsg(lenght);
        } else {
            return null;
        }
    }

}
