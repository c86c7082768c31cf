/*
 * Exposes Bluetooth pairing, discovery and messaging to native game code through static wrappers
 * over a lazily created singleton. init must run first, with an Activity. It builds the delegate,
 * the device list, the message handler and the BluetoothMger that does the radio work. The
 * delegate logs each event and forwards it to BluetoothGameHelper. A caller picks a role with
 * createBluetoothConnect (server) or scanDevices (client). The Activity's onActivityResult must be
 * routed here so enable and visibility results move that role's flow on. MyHandler receives events
 * from BluetoothMger, updates the shared device list and reports through the delegate.
 */
package com.weltaria.game;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.weltaria.common.UserApp;
import com.weltaria.common.bluetooth.BluetoothConstant;
import com.weltaria.common.bluetooth.BluetoothDelegate;
import com.weltaria.common.bluetooth.BluetoothMger;
import com.weltaria.common.bluetooth.BluetoothUtils;

import java.util.ArrayList;
import java.util.List;

public class BluetoothLibrary {
    private static BluetoothLibrary instance;
    /**
     * Lazily creates the single instance; its fields stay unset until init is called.
     */
    public static BluetoothLibrary getInstance(){
        if(instance == null){
            instance = new BluetoothLibrary();
        }
        return instance;
    }
    private Context ctx;
    private BluetoothMger bluetoothMger;
    private BluetoothDelegate delegate;
    private MyHandler handler;
    /**
     * Devices that native code addresses by index. Each is reported as {id:n,name:...}, where n is
     * its list position, and connectBluetooth looks a device up by that same position.
     */
    private List<BluetoothDevice> mDeviceList;
    /**
     * Request codes for the enable and make-visible requests; onActivityResult tells the two
     * results apart by these values.
     */
    public final static int REQUEST_CODE = 0;
    public final static int REQUEST_CODE_VISIBLE = 1;
    public void init(Context ctx){
        this.ctx = ctx;
        delegate = new BluetoothDelegate() {
            @Override
            public void onReceiveMsgComplate(byte[] msg) {
                BluetoothGameHelper.onReceiveMsgComplate(msg);
            }
            
            @Override
            public void onDisConnect() {
                UserApp.LogD("BT", "onDisConnect");
                BluetoothGameHelper.onDisConnect();
            }
            
            @Override
            public void onCreateServerComplate(int code) {
                UserApp.LogD("BT", "onCreateServerComplate:"+code);
                BluetoothGameHelper.onCreateServerComplate(code);
            }
            
            @Override
            public void onConnectionServerComplate(int code, String name) {
                UserApp.LogD("BT", "onConnectionServerComplate:"+code+", name = "+name);
                BluetoothGameHelper.onConnectionServerComplate(code, name);
            }
            
            @Override
            public void onConnectNewClient(String name) {
                UserApp.LogD("BT", "onConnectNewClient:"+name);
                BluetoothGameHelper.onConnectNewClient(name);
            }
            
            @Override
            public void onScanning(String device) {
                UserApp.LogD("BT", "onScanning:"+device);
                BluetoothGameHelper.onScanDevice(device);
            }
            
            @Override
            public void onScanningEnd() {
                UserApp.LogD("BT", "onScanningEnd");
                BluetoothGameHelper.onScanDeviceEnd();
            }
            
            @Override
            public void onOpenBluetoothComplate(int code) {
                UserApp.LogD("BT", "onOpenBluetoothComplate:"+code);
                BluetoothGameHelper.onOpenBluetoothComplate(code);
            }
        };
        mDeviceList = new ArrayList<BluetoothDevice>();
        // Created without a Looper argument, so it binds to the calling thread's Looper. init must
        // therefore run on a thread that has one, such as the main thread.
        handler = new MyHandler();
        // The cast requires ctx to be an Activity.
        bluetoothMger = new BluetoothMger((Activity) ctx,handler);
    }
    
    /**
     * Static entry points for native code; each forwards to the singleton, so init must have run
     * first.
     */
    public static void createBluetoothConnectStatic(){
        getInstance().createBluetoothConnect();
    }
    public static String getConnectionDevicesStatic(){
        return getInstance().getConnectionDevices();
    }
    public static void scanDevicesStatic(){
        getInstance().scanDevices();
    }
    public static void scanDevicesCancleStatic(){
        getInstance().scanDevicesCancle();
    }
    public static void connectBluetoothStatic(int index){
        getInstance().connectBluetooth(index);
    }
    public static void disconnectStatic(){
        getInstance().disconnect();
    }
    public   static String getBluetoothNameStatic(){
    	return getInstance().getBluetoothName();
    }
    private String getBluetoothName() {
		return BluetoothAdapter.getDefaultAdapter().getName();
	}
    public static boolean sendMessageStatic(byte[] msg){
        return getInstance().sendMessage(msg);
    }
    public static byte[] getMessageStatic(int lenght){
        byte[] msg = getInstance().getMessage(lenght);
        // A null result from the manager becomes an empty array, so the caller always gets a
        // non-null array.
        if(msg == null){
            msg = new byte[0];
        }
        return msg;
    }
    
    /** 连接角色: "server" 或 "client"*/
    private String connectUseType = "";
    
    /**
     * function: 创建蓝牙连接
     */
    public void createBluetoothConnect(){
        // The role is stored before enabling, because onActivityResult and MyHandler branch on it
        // when the results arrive.
        connectUseType = BluetoothConstant.START_TYPE_SERVER;
        bluetoothMger.enableBluetoothForServer(REQUEST_CODE, 120, REQUEST_CODE_VISIBLE);
    }
    /**
     * function: 获得连接过的设备列表
     * return：字符串; {id:0,name:设备1}{id:1,name:设备2}
     */
    private String getConnectionDevices(){
        // Clears the old list and then replaces it with the manager's list, so later indexes refer
        // to the returned devices. For example, devices A and B give "{id:0,name:A}{id:1,name:B}".
        mDeviceList.clear();
        mDeviceList = bluetoothMger.getConnectionDevices(REQUEST_CODE);
        return getDeviceListToJsonString(mDeviceList);
    }
    /**
     * function:主动扫描连接设备
     * 
     */
    public void scanDevices(){
        connectUseType = BluetoothConstant.START_TYPE_CLIENT;
        bluetoothMger.enableBluetoothForClinet(REQUEST_CODE);
    }
    
    /**
     * function:停止正在扫描的设备
     * 
     */
    public void scanDevicesCancle(){
        bluetoothMger.cancleSearchBluetooth();
    }
    
    /**
     * function:连接指定的设备
     * @param index
     *        指在设备列表中的index
     */
    public boolean connectBluetooth(int index){
        // index must lie within mDeviceList, or get throws IndexOutOfBoundsException. The method
        // returns true whether or not the bond and connection later succeed.
        BluetoothDevice device = mDeviceList.get(index);
        bluetoothMger.doBoundAndConnectDevice(device);
        return true;
    }
    
    /**
     * function:发送Bytes消息
     * @param msg
     */
    public boolean sendMessage(byte[] msg){
        return bluetoothMger.sendMessage(msg);
    }
    
    public byte[] getMessage(int lenght){
        return bluetoothMger.getMessage(lenght);
    }
    /**
     * function:断开连接
     */
    public void disconnect(){
        bluetoothMger.stopThread();
    }
    
    /**
     *function：蓝牙开启后进行回拨
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Codes reported to native code: under REQUEST_CODE, 0 when the result is not RESULT_OK
        // and 1 when it is. Under REQUEST_CODE_VISIBLE, the server reports 2 on RESULT_CANCELED
        // and 3 otherwise.
        if (requestCode == REQUEST_CODE) {
            if (resultCode != Activity.RESULT_OK) {
                if(delegate != null){
                    // While no role has been chosen, connectUseType is empty and neither branch
                    // reports anything.
                    if(connectUseType.equals(BluetoothConstant.START_TYPE_SERVER)){
                        delegate.onCreateServerComplate(0);
                    }else if(connectUseType.equals(BluetoothConstant.START_TYPE_CLIENT)){
                        delegate.onOpenBluetoothComplate(0);
                    }
                }
            } else {
                if(delegate != null && connectUseType.equals(BluetoothConstant.START_TYPE_SERVER)){
                    //配对成功 服务器端设置蓝牙可见时间
                    BluetoothUtils.makeBluetoothVisible(ctx, 120,REQUEST_CODE_VISIBLE);
                    // The server reports 1 here, and later 2 or 3 once the visibility request
                    // returns.
                    delegate.onCreateServerComplate(1);
                }else if(delegate != null && connectUseType.equals(BluetoothConstant.START_TYPE_CLIENT)){
                    delegate.onOpenBluetoothComplate(1);
                }
            }
        }else if (requestCode == REQUEST_CODE_VISIBLE ) {
            // 设置可见成功后，服务器端监听设备
            if (resultCode == Activity.RESULT_CANCELED) {
                if(delegate != null && connectUseType.equals(BluetoothConstant.START_TYPE_SERVER)){
                    delegate.onCreateServerComplate(2);
                }
            } else  {
                if(delegate != null && connectUseType.equals(BluetoothConstant.START_TYPE_SERVER)){
                    delegate.onCreateServerComplate(3);
                    // STATE_ON is posted through the handler, so the server thread starts in
                    // handleMessage instead of inside this callback.
                    Message message= handler.obtainMessage(BluetoothConstant.STATE_ON);
                    handler.sendMessage(message);
                }
            }
        }
    }
    
    /**
     * function:销毁
     */
    public void onDestroy(){
        bluetoothMger.destroy();
        // Drops every pending message, so none is handled after the manager is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
    /**
     * Runs on the Looper thread it was created on. It turns manager messages into delegate calls
     * and keeps mDeviceList in step with the indexes reported to native code.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case BluetoothConstant.STATE_ON:
                //服务器端开始监听
                if(BluetoothConstant.START_TYPE_SERVER.equals(connectUseType)){
                    bluetoothMger.startServerThread();
                }else if ( BluetoothConstant.START_TYPE_CLIENT.equals(connectUseType)){
                    //客户端注册广播接收蓝牙设备
                    bluetoothMger.searchBluetooth();
                }
                break;
            case BluetoothConstant.MSG_ERROR:
                // Errors and STATE_OFF both report a disconnect; the error text in msg.obj is only
                // printed.
                delegate.onDisConnect();
                String errStr = String.valueOf(msg.obj);
                System.out.println("蓝牙连接错误:"+errStr );
                break;
            case BluetoothConstant.MSG_GOT_A_CLINET:
                if (delegate != null) {
                    // msg.obj carries the connected socket, and only the remote device's name is
                    // reported.
                    BluetoothSocket socket = (BluetoothSocket) msg.obj;
                    delegate.onConnectNewClient(socket.getRemoteDevice().getName());
                }
                break;
            case BluetoothConstant.MSG_CONNECTED_TO_SERVER:
                if (delegate != null) {
                    BluetoothSocket socket = (BluetoothSocket) msg.obj;
                    delegate.onConnectionServerComplate(1, socket.getRemoteDevice().getName());
                }
                break;
            case BluetoothConstant.MSG_CONNECTED_TO_SERVER_ERROR:
                if (delegate != null) {
                    delegate.onConnectionServerComplate(0, "");
                }
                break;
            case BluetoothConstant.STATE_OFF:
                delegate.onDisConnect();
                break;
            case BluetoothConstant.MSG_GOT_DATA:
                byte[] data = (byte[])msg.obj;
                // The bytes go to decodePackage first and are then forwarded, as the same array,
                // to the delegate.
                bluetoothMger.decodePackage(data);
                if(delegate != null ){
                    delegate.onReceiveMsgComplate(data);
                }
                break;
                
            case BluetoothConstant.ACTION_DISCOVERY_FINISHED:
                if(delegate != null ){
                    delegate.onScanningEnd();
                }
                break;
            case BluetoothConstant.ACTION_DISCOVERY_STARTED:
                // When discovery starts, the list is rebuilt from the manager's known devices and
                // each is reported with its new index: the first as id 0, the second as id 1.
                mDeviceList.clear();
                List<BluetoothDevice> deviceList = bluetoothMger.getConnectionDevices(REQUEST_CODE);
                for(BluetoothDevice device : deviceList){
                    mDeviceList.add(device);
                    if(delegate != null){
                        delegate.onScanning(String.format("{id:%d,name:%s}",mDeviceList.size() -1,device.getName()));
                    }
                }
                break;
            case BluetoothConstant.ACTION_FOUND:
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                Log.d("BT", String.format("搜索到蓝牙设备:%s",device.getName()));
                // Only named devices that are not already bonded are added. Each takes the next
                // index after the existing entries, e.g. id 2 after two entries from discovery
                // start.
                if(device != null && device.getName() != null && device.getName().length() > 0 && device.getBondState() != BluetoothDevice.BOND_BONDED ){
                    mDeviceList.add(device);
                    if(delegate != null){
                        delegate.onScanning(String.format("{id:%d,name:%s}",mDeviceList.size() -1,device.getName()));
                    }
                }
            break;
            default:
                break;
            }
        }
    }
    
    public static void showToast(Context ctx,String msg){
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Concatenates one {id:i,name:...} entry per device with no separator; an empty list gives an
     * empty string.
     */
    public static String getDeviceListToJsonString(List<BluetoothDevice>deviceList){
        String list = "";
        for(int i = 0 ; i < deviceList.size();i++){
            BluetoothDevice device = deviceList.get(i);
            list += String.format("{id:%d,name:%s}",i,device.getName());
        }
        return list;
    }
}
