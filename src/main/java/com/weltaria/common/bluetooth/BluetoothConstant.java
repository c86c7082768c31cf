/*
 * Holds the role tags, the UUID text and the Message.what codes that the threads and BluetoothMger
 * post to the caller's Handler. The receiving Handler switches on these numbers, so every code
 * must stay distinct across the MSG_, ACTION_ and STATE_ groups.
 */
package com.weltaria.common.bluetooth;

public class BluetoothConstant {
    // 类型标识
    public static final String START_TYPE_SERVER = "server";
    public static final String START_TYPE_CLIENT = "client";
    /**
     * The client and server threads parse their own copies of this text; all copies must stay
     * equal for the two ends to match.
     */
    public static final String CONNECTTION_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    // 基础消息
    public static final int ACTION_FOUND = 112; // 发现设备
    public static final int ACTION_DISCOVERY_STARTED = 111; // 搜索开始
    public static final int ACTION_DISCOVERY_FINISHED = 110; // 搜索结束

    // Message types sent to the Handler
    public static final int MSG_ERROR = -1;
    public static final int MSG_GOT_DATA = 5;
    public static final int MSG_START_LISTENING_ERROR = 121;
    public static final int MSG_START_LISTENING = 120;
    public static final int MSG_FINISH_LISTENING = 122;
    public static final int MSG_CLIENT_OUT = 125;
    public static final int MSG_GOT_A_CLINET = 123;

    public static final int MSG_CONNECTED_TO_SERVER = 126;
    public static final int MSG_CONNECTED_TO_SERVER_ERROR = 127;

    public static final int MSG_OPEN_BLUETOOTH_FAILED = 132; // 蓝牙开启失败

    public static final int MSG_SEND_MESSAGE_SUCCESS = 130; // 发送消息成功

    public static final int MSG_SEND_MESSAGE_ERROR = 131; // 发送消息失败

    public static final int STATE_ON = 101; // 蓝牙开启状态
    public static final int STATE_OFF = 102; // 蓝牙关闭状态

}
