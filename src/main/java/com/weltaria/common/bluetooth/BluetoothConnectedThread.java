/*
 * Owns one connected socket: a background loop reads whatever bytes arrive and appends them to a
 * single growing buffer, while callers on other threads take bytes from its front with getMsg and
 * send with write. Appending and taking both go through the synchronized modifyByte, so the buffer
 * is never changed by two threads at once. The loop stops when stopRun clears the flag or a read
 * fails or reaches the end of the stream, and either is reported to the Handler as MSG_ERROR.
 * cancel closes the socket, which also makes a blocked read throw.
 */
package com.weltaria.common.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothConnectedThread extends Thread {
    private final BluetoothSocket mmSocket;
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;

    /**
     * Cleared by stopRun or a read error; the loop checks it only between reads, not during a
     * blocked read.
     */
    private boolean isRun = true;

    private final Handler mHandler;

    /**
     * Bytes received but not yet taken by getMsg; null until the first data arrives, then an empty
     * array after everything has been taken.
     */
    private byte[] inBuf = null;

    // 蓝牙收发信息的Socket--InputStream--OutputStream
    public BluetoothConnectedThread(BluetoothSocket socket, Handler handler) {
        mmSocket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        mHandler = handler;
        // Get the input and output streams, using temp objects
        // because member streams are final
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
        }
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
    }

    @Override
    public synchronized void start() {
        isRun = true;
        super.start();
    }

    public void run() {
        // Each read returns up to 1024 bytes, and only the bytes actually read are copied out
        // before they are appended.
        byte[] buffer = new byte[1024]; // buffer store for the stream
        int newLenght; // bytes returned from read()

        // Keep listening to the InputStream until an exception occurs
        while (isRun) {
            try {

                // Read from the InputStream
                newLenght = mmInStream.read(buffer);
                if (newLenght < 0) {
                    throw new IOException("end of stream");
                }
                byte[] newBuf = new byte[newLenght];
                System.arraycopy(buffer, 0, newBuf, 0, newLenght);
                // Type 0 means append; the returned empty array is not needed here.
                modifyByte(0, newBuf, 0);
            } catch (IOException e) {
                // Also reached at the end of the stream, and when cancel closes the socket while a
                // read is blocked.
                isRun = false;
                mHandler.sendMessage(mHandler.obtainMessage(BluetoothConstant.MSG_ERROR, e));
                break;
            }
        }
    }

    /**
     * Single synchronized entry for both directions: type 0 appends newBuf and ignores lenght, and
     * any other type removes up to lenght bytes from the front and returns them. Example: with 10
     * bytes buffered, getMsg(4) returns bytes 0 to 3 and keeps 6; a later getMsg(20) returns those
     * 6 and empties the buffer. Returns an empty array for type 0 or when nothing is buffered.
     */
    private synchronized byte[] modifyByte(int type, byte[] newBuf,
                                           int lenght) {
        byte[] buf = new byte[0];
        if (type == 0) {
            int newLenght = newBuf.length;
            if (newLenght > 0) {
                // 接收新数据
                if (inBuf == null) {
                    inBuf = new byte[newLenght];
                    System.arraycopy(newBuf, 0, inBuf, 0, newLenght);
                } else {
                    // Appending always builds a new array: 5 old bytes plus 3 new gives 8, with
                    // the new bytes starting at index 5.
                    int oldLenght = inBuf.length;
                    byte[] oldBuf = new byte[oldLenght];
                    System.arraycopy(inBuf, 0, oldBuf, 0, oldLenght);
                    inBuf = new byte[oldLenght + newLenght];
                    System.arraycopy(oldBuf, 0, inBuf, 0, oldLenght);
                    System.arraycopy(newBuf, 0, inBuf, oldLenght, newLenght);
                }
            }
        } else {
            if (inBuf != null) {
                // 取出指定长度的数据，剩余部分保留在缓冲区
                if (lenght > inBuf.length) {
                    buf = new byte[inBuf.length];
                    System.arraycopy(inBuf, 0, buf, 0, inBuf.length);
                    inBuf = new byte[0];
                } else {
                    buf = new byte[lenght];
                    System.arraycopy(inBuf, 0, buf, 0, lenght);
                    int retainLenght = inBuf.length - lenght;
                    if (retainLenght == 0) {
                        inBuf = new byte[0];
                    } else {
                        byte[] retainBuf = new byte[retainLenght];
                        System.arraycopy(inBuf, lenght, retainBuf, 0, retainLenght);
                        inBuf = new byte[retainLenght];
                        System.arraycopy(retainBuf, 0, inBuf, 0, retainLenght);
                    }

                }
            }

        }
        return buf;
    }

    /**
     * Never blocks; it takes only what the read loop has already stored.
     */
    public byte[] getMsg(int lenght) {
        return modifyByte(1, null, lenght);
    }

    /* Send data to the remote device */
    public boolean write(byte[] bytes) {
        try {
            // Write errors are printed and returned as false; they are not posted to the Handler.
            mmOutStream.write(bytes);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /* Shutdown the connection */
    public void cancel() {
        // Closing the socket is what unblocks a pending read in run.
        try {
            mmSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
            mHandler.sendMessage(mHandler.obtainMessage(BluetoothConstant.MSG_ERROR, e));
        }
    }

    /**
     * Only clears the flag; a thread blocked in read waits until data arrives or the socket is
     * closed.
     */
    public void stopRun() {
        isRun = false;
    }
}
