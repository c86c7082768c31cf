/*
 * Static helpers for pairing, checking socket state, requesting discoverability and keeping a
 * process-wide flag for the device a connection was last begun with. mConnectMap is shared by
 * every caller, and notifyBeginConnection clears it before marking an address, so at most one
 * address is flagged at a time. Version checks use the public API where it exists and fall back to
 * reflection on older platforms.
 */
package com.weltaria.common.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <b>蓝牙工具类</b>
 */

public class BluetoothUtils {

    /**
     * Maps an address to its begun flag; because it is static it outlives any BluetoothMger until
     * clearConnectionFlags runs.
     */
    private static ConcurrentHashMap<String, Boolean> mConnectMap = new ConcurrentHashMap<String, Boolean>();

    /**
     * Linear scan using equals; a null address gives false, and the list itself must not be null.
     */
    public static boolean isInBoundingList(CopyOnWriteArrayList<String> boundStateAddress, String deviceAddress) {
        boolean inFlag = false;
        if (deviceAddress != null) {
            for (String address : boundStateAddress) {
                if (deviceAddress.equals(address)) {
                    inFlag = true;
                    break;
                }
            }
        }
        return inFlag;
    }

    // 这个方法是判断蓝牙socket 是否还存在连接的状态
    @SuppressLint("NewApi")
    public static boolean isConnected(BluetoothSocket bluetoothSocket) {
        boolean isConnected = false;
        // API LEVEL 14 以上支持
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // On API 14 and later the public method is used; below that the private mClosed field
            // is read by reflection, and any reflection failure leaves the result false.
            isConnected = bluetoothSocket.isConnected();
        } else {
            try {
                Field fld = BluetoothSocket.class.getDeclaredField("mClosed");
                fld.setAccessible(true);
                isConnected = !fld.getBoolean(bluetoothSocket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isConnected;
    }

    @TargetApi(19)
    public static boolean boundDeviceIfNeed(BluetoothDevice btDev) {
        // Pairing starts only from BOND_NONE. True means the request was made, and the outcome
        // arrives later as ACTION_BOND_STATE_CHANGED. False means the device was already bonded or
        // bonding, or the reflective call failed.
        if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                btDev.createBond();
                return true;
            } else {
                Method creMethod;
                try {
                    creMethod = BluetoothDevice.class
                            .getMethod("createBond");
                    creMethod.invoke(btDev);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * True only for the address most recently passed to notifyBeginConnection since the last
     * clear; null gives false.
     */
    public static synchronized boolean isConnectionBegined(String deviceAddress) {
        boolean result = false;
        if (deviceAddress != null) {
            Boolean resultFlag = mConnectMap.get(deviceAddress);
            if (resultFlag != null) {
                result = resultFlag;
            }
        }
        return result;
    }

    public static synchronized void notifyBeginConnection(String deviceAddress) {
        if (deviceAddress != null) {
            // Clearing and inserting inside one synchronized method keeps the map at a single
            // flagged address.
            clearConnectionFlags();
            mConnectMap.put(deviceAddress, true);
        }
    }

    public static synchronized void clearConnectionFlags() {
        mConnectMap.clear();
    }

    public static void makeBluetoothVisible(Context cxt, int visibleSecond, int visibleCode) {
        if (cxt != null) {
            // Negative durations become 300 seconds; zero is passed through unchanged.
            if (visibleSecond < 0) {
                visibleSecond = 300;
            }
            // cxt must be an Activity or the cast below throws; the user's answer arrives in
            // onActivityResult under visibleCode.
            Intent in = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            in.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                    visibleSecond);
            ((Activity) cxt).startActivityForResult(in, visibleCode);
        }
    }

}
