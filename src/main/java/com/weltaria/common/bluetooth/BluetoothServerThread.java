/*
 * Listens for one incoming RFCOMM connection under a fixed service name and UUID, then hands the
 * accepted socket to a BluetoothConnectedThread. The listening socket is created in the
 * constructor, and run blocks in accept on its own thread. After the first accepted client the
 * loop ends and the server socket is closed, so later clients are refused until a new server
 * thread is started. sendData and getData forward to the connected thread.
 */
package com.weltaria.common.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.util.UUID;

/**
 * <b>蓝牙服务端数据处理</b>*/

public class BluetoothServerThread extends Thread {
    private final BluetoothAdapter mBluetoothAdapter;

    private final BluetoothServerSocket mmServerSocket;

    private BluetoothConnectedThread mConnectedThread;

    /**
     * Set by start and cleared by cancel; the loop checks it only between accept calls.
     */
    private boolean isRun = false;

    // 注册的名称
    private static final String NAME = "BlueToothClass";

    // 唯一的UUID值
    private static final UUID UUID_SERVER = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final UUID UUID_CLIENT = UUID_SERVER;

    private final Handler mHandler;

    // 初始化
    public BluetoothServerThread(BluetoothAdapter adapter, Handler handler) {
        this.mBluetoothAdapter = adapter;
        this.mHandler = handler;
        BluetoothServerSocket tmp = null;
        // Registers the service record that clients look up by UUID_SERVER, which must equal the
        // UUID the client thread connects with.
        try {
            // 根据UUID来获取serversocket
            tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(NAME,
                    UUID_SERVER);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mmServerSocket = tmp;
    }

    @Override
    public synchronized void start() {
        isRun = true;
        super.start();
    }

    public void run() {
        BluetoothSocket socket = null;
        if (mmServerSocket == null) {
            mHandler.sendEmptyMessage(BluetoothConstant.MSG_ERROR);
            return;
        }

        while (isRun) {
            try {
                // Blocks until a client connects or the server socket is closed; closing it from
                // cancel makes this throw and end the loop.
                socket = mmServerSocket.accept();
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }

            if (socket != null) {
                // 把连接交给Manage
                manageConnectedSocket(socket);
                // Stops after the first client, since only one connection is served.
                break;
            }
        }

    }

    // 管理已连接的socket
    private void manageConnectedSocket(BluetoothSocket socket) {

        // 单连接的服务，所以只允许一个客户机连接
        if (mConnectedThread != null) {

            mConnectedThread.cancel();
        } else {
            // Do work to manage the connection (in a separate thread)
            // 链接一个客户机
            mHandler.sendMessage(mHandler.obtainMessage(BluetoothConstant.MSG_GOT_A_CLINET,
                    socket));
            // 定义自己的类用于收发数据的线程
            mConnectedThread = new BluetoothConnectedThread(socket, mHandler);
            // The reading thread starts before the listening socket is closed; closing it stops
            // further accepts and leaves the accepted socket open.
            mConnectedThread.start();
            try {
                mmServerSocket.close();
            } catch (Exception e) {

            }
        }

    }

    /**
     * stopRun clears the reading thread's loop flag and its cancel closes the accepted socket, which
     * ends a pending read and tells the remote side. Dropping the reference makes sendData
     * return false and getData return null. Closing the server socket unblocks a pending accept,
     * and MSG_FINISH_LISTENING is posted on every call.
     */
    public void cancel() {
        isRun = false;
        if (mConnectedThread != null) {
            mConnectedThread.stopRun();
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        try {
            // 先释放连接，然后释放serversocket
            if (mmServerSocket != null) {
                mmServerSocket.close();
            }
        } catch (IOException e) {
        }
        mHandler.sendEmptyMessage(BluetoothConstant.MSG_FINISH_LISTENING);
    }

    // 发送数据
    public boolean sendData(byte[] data) {
        // False until a client has been accepted, and again after cancel.
        if (mConnectedThread != null) {
            return mConnectedThread.write(data);
        } else {
            return false;
        }
    }

    public byte[] getData(int lenght) {
        if (mConnectedThread != null) {
            return mConnectedThread.getMsg(lenght);
        } else {
            return null;
        }
    }
}
