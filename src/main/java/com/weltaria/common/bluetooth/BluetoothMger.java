/*
 * Ties the Bluetooth pieces together for one Activity. It registers a receiver for adapter and
 * device broadcasts and turns them into Handler messages, and it runs this device either as a
 * server or as a client; starting one role cancels the other. Sending and receiving go to
 * whichever thread exists, with the client checked first. mBluetoothAdapter is assigned only by
 * the enable methods and getConnectionDevices, so one of them must run before searching or
 * starting a thread. A device that still needs pairing is kept in mBoundingDeviceFlagList until
 * the bond broadcast reports it paired, and then a client connection starts on its own.
 */
package com.weltaria.common.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <b>蓝牙</b>
 */

public class BluetoothMger {

    /**
     * Must be an Activity because the enable and discoverability requests use
     * startActivityForResult.
     */
    private Activity mContext;

    private BluetoothAdapter mBluetoothAdapter;

    private Handler mHandler;

    private BluetoothReceiver mBluetoothReceiver;

    private BluetoothServerThread mServerThread;

    private BluetoothClientThread mClientThread;

    // 已经开始绑定，还未建立连接的蓝牙设备地址
    private CopyOnWriteArrayList<String> mBoundingDeviceFlagList;

    public BluetoothMger(Activity context, Handler handler) {
        this.mHandler = handler;
        this.mContext = context;
        init();
    }

    /**
     * destroy must be called later to unregister the receiver registered here.
     */
    public void init() {
        mBoundingDeviceFlagList = new CopyOnWriteArrayList<String>();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        mBluetoothReceiver = new BluetoothReceiver();
        mContext.registerReceiver(mBluetoothReceiver, filter);
    }

    /**
     * Returns the local adapter name, or "" after posting MSG_ERROR when there is no adapter. If
     * Bluetooth is off it asks the user to turn it on, and the answer arrives in the Activity's
     * onActivityResult under requestCode. If it is already on it asks for discoverability for
     * openTime seconds instead. The name is returned even while the enable request is still
     * pending.
     */
    public String enableBluetoothForServer(int requestCode, int openTime, int visibleCode) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Message message = mHandler.obtainMessage(BluetoothConstant.MSG_ERROR, "不支持蓝牙设备");
            mHandler.sendMessage(message);
            return "";
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mContext.startActivityForResult(intent, requestCode);
            } else {
                // request to be visible
                BluetoothUtils.makeBluetoothVisible(mContext, openTime, visibleCode);
            }
            return mBluetoothAdapter.getName();
        }
    }

    /**
     * When Bluetooth is already on this posts STATE_ON right away, the same message the receiver
     * posts when the adapter is turned on later, so the caller handles both cases in one place.
     */
    public String enableBluetoothForClinet(int requestCode) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Message message = mHandler.obtainMessage(BluetoothConstant.MSG_ERROR, "不支持蓝牙设备");
            mHandler.sendMessage(message);
            return "";
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mContext.startActivityForResult(intent, requestCode);
            } else {
                Message message = mHandler.obtainMessage(BluetoothConstant.STATE_ON);
                mHandler.sendMessage(message);
            }
            return mBluetoothAdapter.getName();
        }
    }

    /**
     * Each device found arrives through the receiver as an ACTION_FOUND message with the device as
     * obj.
     */
    public void searchBluetooth() {
        mBluetoothAdapter.startDiscovery();
    }

    public void cancleSearchBluetooth() {
        mBluetoothAdapter.cancelDiscovery();
    }

    /**
     * Picks the next step by bond state: while bonding it records the address and waits; when
     * bonded it connects at once; otherwise it starts pairing and waits for the bond broadcast.
     */
    public void doBoundAndConnectDevice(BluetoothDevice selectedDevice) {
        // 页面内手动调用的时候，保证蓝牙搜索关闭
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        String deviceAddress = selectedDevice.getAddress();
        if (deviceAddress != null) {
            // 标识为请求连接
            BluetoothUtils.notifyBeginConnection(deviceAddress);
            switch (selectedDevice.getBondState()) {
                case BluetoothDevice.BOND_BONDING:
                    if (!BluetoothUtils.isInBoundingList(mBoundingDeviceFlagList, deviceAddress)) {
                        mBoundingDeviceFlagList.add(deviceAddress);
                    }
                    break;
                case BluetoothDevice.BOND_BONDED:
                    // 直接建立连接
                    startClineThread(selectedDevice, mBluetoothAdapter,
                            mHandler);
                    break;
                default:
                    // False when pairing was not started, and then the address is not recorded, so
                    // no automatic connection follows.
                    boolean needWaitBounding = BluetoothUtils.boundDeviceIfNeed(selectedDevice);
                    if (needWaitBounding) {
                        // 待绑定设备，标识下
                        mBoundingDeviceFlagList.add(deviceAddress);
                    }
                    break;
            }
        }

    }

    // 服务端接收监听
    public void startServerThread() {
        // Nulling the client here leaves stopThread below to cancel any previous server before the
        // new one replaces it.
        if (mClientThread != null) {
            mClientThread.cancel();
            mClientThread = null;
        }
        stopThread();
        mServerThread = new BluetoothServerThread(mBluetoothAdapter, mHandler);
        mServerThread.start();
    }

    // 客户端连接
    public void startClineThread(BluetoothDevice btDev, BluetoothAdapter btAdapter, Handler handler) {
        // Same pattern as startServerThread: clear the server first, so stopThread cancels any
        // previous client.
        if (mServerThread != null) {
            mServerThread.cancel();
            mServerThread = null;
        }
        stopThread();
        mClientThread = new BluetoothClientThread(btDev, btAdapter, handler);
        mClientThread.start();
    }

    /**
     * Cancels only one thread, preferring the client, and leaves both fields set.
     */
    public void stopThread() {
        if (mClientThread != null) {
            mClientThread.cancel();
        } else if (mServerThread != null) {
            mServerThread.cancel();
        }
    }

    // 传递数据
    public boolean sendMessage(byte[] packageBuf) {
        // The client takes priority; returns false when neither role has been started.
        if (mClientThread != null) {
            return mClientThread.sendData(packageBuf);
        } else {
            if (mServerThread != null) {
                return mServerThread.sendData(packageBuf);
            } else {
                return false;
            }
        }
    }

    // 获取传递数据
    public byte[] getMessage(int length) {
        // May return null when no thread exists, or fewer than length bytes if less has been
        // received.
        if (mClientThread != null) {
            return mClientThread.getData(length);
        } else {
            if (mServerThread != null) {
                return mServerThread.getData(length);
            } else {
                return null;
            }
        }
    }

    // 转换数据
    public byte[] encodePackage(String msg) {
        byte[] buf;
        // Null becomes an empty array, and text is encoded as UTF-8.
        if (msg == null) {
            buf = new byte[0];
        } else {
            try {
                buf = msg.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                buf = new byte[0];
            }
        }
        return buf;
    }

    // 解析数据
    public String decodePackage(byte[] netData) {
        String msg = "";
        try {

            if (netData == null) {
                msg = "";
            } else {
                // trim drops leading and trailing characters up to and including space, so
                // "hi\0\0" decodes to "hi".
                msg = new String(netData, "utf-8").trim();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Stops discovery and the active thread, switches the adapter off, then unregisters the
     * receiver so no later bond event can start a connection, and finally drops all pairing and
     * connection flags.
     */
    public void destroy() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        stopThread();
        disableBluetooth();
        mContext.unregisterReceiver(mBluetoothReceiver);
        mBoundingDeviceFlagList.clear();
        BluetoothUtils.clearConnectionFlags();
    }

    public void disableBluetooth() {
        if (mBluetoothAdapter != null) {
            // disable switches Bluetooth off for the whole device, not only for this app.
            mBluetoothAdapter.disable();
        }
    }

    /**
     * 获取配对設备列表
     *
     * @param requestCode
     * @return
     */
    public List<BluetoothDevice> getConnectionDevices(int requestCode) {
        // Returns the paired devices when Bluetooth is on. Otherwise the list is empty, with
        // MSG_ERROR posted or an enable request pending; it is also empty when nothing is paired.
        List<BluetoothDevice> dev = new ArrayList<BluetoothDevice>();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            Message message = mHandler.obtainMessage(BluetoothConstant.MSG_ERROR, "不支持蓝牙设备");
            mHandler.sendMessage(message);
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mContext.startActivityForResult(intent, requestCode);
            } else {
                Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                // 如果有已经配过对的设备，读取设备
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        dev.add(device);
                    }
                }
            }

        }
        return dev;
    }

    /**
     * Translates each registered broadcast into a Handler message that uses a BluetoothConstant
     * code.
     */
    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing extra counts as STATE_OFF; the turning-on and turning-off states
                    // post nothing.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    if (BluetoothAdapter.STATE_ON == state) {
                        Message message = mHandler.obtainMessage(BluetoothConstant.STATE_ON);
                        mHandler.sendMessage(message);
                    } else if (BluetoothAdapter.STATE_OFF == state) {
                        Message message = mHandler.obtainMessage(BluetoothConstant.STATE_OFF);
                        mHandler.sendMessage(message);
                    }
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    //发现新设备
                    BluetoothDevice newDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (newDevice != null) {
                        Message showMessage = mHandler.obtainMessage(BluetoothConstant.ACTION_FOUND, newDevice);
                        mHandler.sendMessage(showMessage);
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    Message message = mHandler.obtainMessage(BluetoothConstant.ACTION_DISCOVERY_STARTED);
                    mHandler.sendMessage(message);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    Message message = mHandler.obtainMessage(BluetoothConstant.ACTION_DISCOVERY_FINISHED);
                    mHandler.sendMessage(message);
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (bluetoothDevice != null && mBoundingDeviceFlagList != null) {
                        String bluetoothAddress = bluetoothDevice.getAddress();
                        // Only devices this class started pairing for are connected automatically;
                        // other bond changes are ignored.
                        if (BluetoothUtils.isInBoundingList(mBoundingDeviceFlagList, bluetoothAddress)) {
                            int boundState = bluetoothDevice.getBondState();
                            switch (boundState) {
                                case BluetoothDevice.BOND_BONDED:
                                    // Removed before connecting so that a repeated BOND_BONDED
                                    // broadcast cannot start a second client.
                                    mBoundingDeviceFlagList.remove(bluetoothAddress);
                                    startClineThread(bluetoothDevice, mBluetoothAdapter, mHandler);
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }

            }
        }

    }

}
