/*
 * Shows a dialog of nearby Bluetooth devices found during a timed discovery scan, and reports the
 * user's choice through an OpenDeviceListener. openDevice switches the adapter on, builds the
 * dialog and starts a worker thread. That thread waits two seconds, posts the dialog to the main
 * looper, waits for the adapter to reach STATE_ON, calls searchDevices, and then polls until the
 * dialog is closed by a pick or by Cancel. searchDevices registers an ACTION_FOUND receiver that
 * skips addresses already seen and feeds each new device to the list. A second thread stops
 * discovery after the timeout. All state is static, and the shared processUUID tells the
 * background threads whether their run is still the current one.
 */
package com.zalraria.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalraria.common.AppConfig;
import com.zalraria.device.listener.BluetoothDeviceSearchListener;
import com.zalraria.device.resources.BluetoothDeviceContext;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.App;
import com.zalraria.ui.adapter.DeviceInfoListAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.CustomDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙助手类
 */
public class BluetoothHelper {
    /**
     * Fetched once when the class loads and shared by every call; the enable, discovery and
     * state-polling steps all go through this one adapter.
     */
    private static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Devices reported by the current scan. searchDevices clears it and ifAddressExist checks it,
     * so a device whose ACTION_FOUND broadcast arrives more than once is listed only once.
     */
    private static List<BluetoothDeviceContext> discoveredDevices = new ArrayList<BluetoothDeviceContext>();
    /**
     * Receiver from the latest searchDevices call, kept so that the next openDevice can unregister
     * it before a new scan starts filling a new list.
     */
    private static BroadcastReceiver lastDiscoveryReciever;
    /**
     * Run token. openDevice and the Cancel button each replace it, and background threads compare
     * it with the copy they captured to learn whether their run is still current.
     */
    private static String processUUID = "";

    /**
     * 判断地址是否已经添加至列表
     *
     * @param address MAC地址
     * @return 是否添加
     */
    private static boolean ifAddressExist(String address) {
        // Linear scan under the list's own lock that calls equals on the given address, so the
        // address must not be null.
        synchronized (discoveredDevices) {
            for (BluetoothDeviceContext context : discoveredDevices) {
                if (address.equals(context.getAddress())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * searchStart and failed are called on the thread that called openDevice. cancel is called
     * there or from the Cancel button, open from the worker thread, and discoverComplete from the
     * scan-timeout thread.
     */
    public interface OpenDeviceListener {
        /**
         * 搜索设备开始
         */
        public void searchStart();

        /**
         * 作废(用户取消)
         */
        public void cancel();

        /**
         * 用户选择了蓝牙设备
         *
         * @param address 蓝牙设备地址
         */
        public void open(String address);

        /**
         * 设备发现完成
         */
        public void discoverComplete();

        /**
         * @param errmsg 错误提示
         */
        public void failed(String errmsg);
    }

    /**
     * 打开蓝牙设备
     *
     * @param context      界面的当前上下文
     * @param openListener 用户操作结果
     */
    public static void openDevice(final BaseActivity context, final OpenDeviceListener openListener) {
        // get device resolution
        final DisplayMetrics metrics = new DisplayMetrics();
        // The display height measured here caps the dialog's list height further down.
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        processUUID = PayUtils.getUUID();
        // Captured by the worker thread. Once another openDevice or a cancel replaces processUUID,
        // the checks this run makes after its two-second wait fail.
        final String thisProcessUUID = processUUID;   // make sure there is current process
        final DeviceInfoListAdapter adapter = new DeviceInfoListAdapter(context, R.layout.item_device_name);
        adapter.clear();
        // A receiver left by an earlier scan is removed first. The exception is swallowed because
        // the scan-timeout thread may already have unregistered it, and unregistering a receiver
        // twice throws.
        if (lastDiscoveryReciever != null) {
            try {
                context.unregisterReceiver(lastDiscoveryReciever);
            } catch (Exception e) {}
        }
        try {
            // enable() only starts switching the radio on, and the worker thread later waits for
            // STATE_ON. A false return is reported as cancel, while an exception such as a missing
            // permission is reported through failed.
            if (!bluetoothAdapter.isEnabled()) {
                if(!bluetoothAdapter.enable()) { //打开蓝牙失败（非用户取消）
                    openListener.cancel();  //当作用户已经取消
                    return;
                }
            }
        } catch (Exception e) { // 打开蓝牙异常
            openListener.failed("打开蓝牙失败，请检查应用是否有蓝牙权限!");
            return;
        }
        // Hand-off from the dialog to the worker thread. Slot 1 turns non-null when the dialog
        // closes by either path, which ends the worker's poll. Slot 0 holds the chosen device, or
        // null after Cancel.
        final BluetoothDeviceContext[] deviceInfo = new BluetoothDeviceContext[2];
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface customDialog, int which) {
                // Cancel fills the done slot with no choice, stops discovery and replaces
                // processUUID, so the scan-timeout thread skips discoverComplete for this run.
                deviceInfo[0] = null;
                deviceInfo[1] = new BluetoothDeviceContext();
                customDialog.dismiss();
                bluetoothAdapter.cancelDiscovery();
                processUUID = PayUtils.getUUID(); // change processUUID
                openListener.cancel();
            }
        });

        final ListView view = new ListView(context);
        builder.setContentView(view);
        builder.setTitle("请连接附近的POS设备");
        int height = DisplayUtils.px2sp(context, metrics.heightPixels);
        // Whatever px2sp returns is capped at 900.
        builder.setContentLayoutHeight(height >= 900 ? 900 : height);
        final CustomDialog dialog = builder.create();
        // Touch-outside and back-button cancel are both off, so the dialog closes here only
        // through the Cancel button or a list pick, the two handlers that set the done slot.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        view.setAdapter(adapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                BluetoothDeviceContext info = adapter.getItem(position);
                // A row without an address is ignored, and the dialog stays open.
                if (info.getAddress() == null || info.getAddress().equals(""))
                    return;
                deviceInfo[0] = info;
                deviceInfo[1] = new BluetoothDeviceContext();
                dialog.dismiss();
            }
        });

        // Adds devices from the discovery receiver to the list, and passes the timeout's
        // completion on to the caller.
        final BluetoothDeviceSearchListener deviceSearchListener = new BluetoothDeviceSearchListener() {
            @Override
            public void discoverDevice(BluetoothDeviceContext device) {
                adapter.add(device);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void discoverComplete() {
                openListener.discoverComplete();
            }
        };

        openListener.searchStart();
        //查找蓝牙设备开始
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // After two seconds the run goes on only if a transaction is still in progress
                    // and processUUID still matches. Otherwise the thread ends without a dialog, a
                    // scan or any further listener call.
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
                if (App.getInstance().isTransProcessing() && thisProcessUUID.equals(processUUID)) {
                    SoundUtils.selectBluetoothDevceVoice(); // voice notice
                    Runnable displayBluetoothList = new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread, since either condition may change
                            // between posting and running.
                            if (App.getInstance().isTransProcessing() && thisProcessUUID.equals(processUUID)) {
                                dialog.show();
                            }
                        }
                    };
                    new Handler(Looper.getMainLooper()).post(displayBluetoothList);
                    // Polls every 10 ms, with no time limit, until the enable() request made in
                    // openDevice has taken effect.
                    while (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                    //最多寻找30秒
                    searchDevices(context, deviceSearchListener, 30000);
                    // Polls every 200 ms until a list pick or Cancel sets the done slot.
                    while (deviceInfo[1] == null) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {}
                    }
                    // A null choice means Cancel, which already called openListener.cancel, so
                    // nothing more is reported here.
                    if (deviceInfo[0] != null) {
                        openListener.open(deviceInfo[0].getAddress());

                        AppConfig.getInstance().setLastConnectDeviceName(deviceInfo[0].getName()); // 记忆连接过的设备名称
                    }

                }

            }
        }).start();
    }

    /**
     * 搜索蓝牙设备
     *
     * @param context
     * @param scanTimeOut 搜索时间
     */
    private static void searchDevices(final Context context, final BluetoothDeviceSearchListener listener, final int scanTimeOut) {
        // Emptied at each scan, so the duplicate check covers only this scan.
        if (discoveredDevices != null)
            discoveredDevices.clear();
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (!ifAddressExist(device.getAddress())) {
                        // Devices that report no name are listed by their address.
                        BluetoothDeviceContext deviceContext = new BluetoothDeviceContext((device.getName() == null ? device.getAddress() : device.getName()), device.getAddress());
                        String lastConnectDevice = AppConfig.getInstance().getLastConnectDevice();
                        // The stored last-connect value is compared with the device address to
                        // flag that row in the list.
                        if (lastConnectDevice != null && lastConnectDevice.equals(device.getAddress())) // 标记上次连接过的设备
                            deviceContext.setIsLastConnectDevice(true);
                        listener.discoverDevice(deviceContext);
                        discoveredDevices.add(deviceContext);
                    }
                }
            }
        };
        // Any discovery already running is cancelled before the receiver is registered and a new
        // scan starts. The receiver is recorded so that openDevice can remove it later.
        bluetoothAdapter.cancelDiscovery();
        context.registerReceiver(discoveryReciever, intentFilter);
        lastDiscoveryReciever = discoveryReciever;
        bluetoothAdapter.startDiscovery();
        // After scanTimeOut ms (30000 from openDevice), the timeout thread stops discovery and
        // reports completion only if processUUID still equals the value captured here. It
        // unregisters this receiver either way, and exceptions such as one from an earlier
        // unregister are swallowed.
        final String currentProcessUUID = processUUID;
        new Thread(new Runnable() { //停止扫描
            @Override
            public void run() {
                try {
                    Thread.sleep(scanTimeOut);
                    if (currentProcessUUID.equals(processUUID)) {  // make sure current process is same as this
                        bluetoothAdapter.cancelDiscovery();
                        listener.discoverComplete();
                    }
                    context.unregisterReceiver(discoveryReciever);
                } catch (Exception e) {
                }
            }
        }).start();
    }
}
