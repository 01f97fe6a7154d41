/*
 * Listens for BLE advertisement data through BleAdvScanner with the tag T4W1 and turns each
 * accepted packet into a button highlight, a signal readout and a history line. The scanner
 * callback onHandleData reads the command bytes and filters them through canHandle. An accepted
 * sub command goes to the private onHandleData, which calls one handler that sets curOperationMode
 * and holds a view pressed for 500 ms. The RSSI text and the history are updated after that.
 * Shared state is handleTime for the repeat filter, curOperationMode, which the history record
 * reads, and historyList, mirrored into txtView. Scanning starts at the end of onCreate and stops
 * in onDestroy.
 */
package com.meizu.smarthome.activity;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.espressif.blemesh.utils.BleAdvScanner;
import com.espressif.blemesh.utils.HexUtil;
import com.espressif.blemesh.utils.IBleAdvDataListener;
import com.meizu.smarthome.R;
import com.meizu.smarthome.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class HeaterPanelTest2Activity extends BaseActivity implements IBleAdvDataListener {
    private static final String TAG = "SM_HeaterPanelTestActivity";
    /**
     * Sub command values that onHandleData matches against deviceData[4]; each one has its own
     * view and label.
     */
    private static final int brightModeCmd = 1, aerationCmd = 2, naturalWindCmd = 4
            , directionCmd = 5, dryCmd = 6
            , nightLightCmd = 9, powerModeCmd = 8
            , hotWindHighCmd = 10, hotWindHoldCmd = 12, hotWindLowCmd = 13;

    TextView brightModeTv;
    TextView nightLightModeTv;
    TextView powerModeTv;
    TextView holdWindHoldTv;
    TextView hotWindHighTv;
    TextView howWindLowTv;
    TextView aerationTv;
    TextView naturalWindTv;
    TextView directionTv;
    TextView dryTv;
    Handler handler;

    /**
     * Label of the last dispatched sub command, set by onHandleData just before
     * onUpdateHistoryRecord copies it into the record.
     */
    private String curOperationMode;

    private static final String T4W1 = "T4W1";
    /**
     * Newest record first, never more than 10 entries, so each index has a matching slot in
     * txtView.
     */
    private final ArrayList<String> historyList = new ArrayList<>();
    private final TextView[] txtView = new TextView[10];

    /**
     * Next accepted time per sub command, indexed 1 to 13 with index 0 unused; entries start at 0,
     * so the first press of each button passes because elapsedRealtime is never negative.
     */
    long[] handleTime = new long[14];

    // Accepts each sub command at most once per 2.3 s, since the remote repeats its advertisement.
    private boolean canHandle(int cmd, int subCmd, boolean doubleClick) {
        LogUtil.i(TAG, "canHandle: cmd = " + cmd + ", subCmd = " + subCmd);
        // Only command byte 32 (0x20) is handled; sub commands outside 1 to 13 are dropped, which
        // also drops bytes at or above 0x80 since they arrive here as negative ints.
        if (cmd == 32) {
            if (subCmd > 13 || subCmd < 1) {
                return false;
            }
            // A double click is taken only for sub command 1; with any other sub command the whole
            // packet is ignored.
            if (doubleClick && subCmd != 1) {
                return false;
            }
            try {
                long time = SystemClock.elapsedRealtime();
                // Uses <= so a copy exactly 2300 ms later passes: a press at t = 10000 sets 12300,
                // a copy at 11000 is refused, and one at 12300 is accepted and moves the limit to
                // 14600.
                if (handleTime[subCmd] <= time) {
                    handleTime[subCmd] = time + 2300;
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "canHandle() exception");
            }
        }
        return false;
    }

    private String getCurTime() {
        String timeFormat = "HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.getDefault());
        return sdf.format(new Date());
    }

    @SuppressLint("SetTextI18n")
    private void onRssiChange(int rssi) {
        // Fills the signal string resource with the RSSI of the scan result that carried the
        // accepted packet.
        rssiTv.setText(String.format(getString(R.string
                .txt_product_test_signal), rssi));
    }

    TextView rssiTv;

    public static Intent makeIntent(Context context) {
        return new Intent(context, HeaterPanelTest2Activity.class);
    }

    private void onUpdateHistoryRecord(byte[] deviceData, ScanResult scanResult) {
        int listSize = historyList.size();

        // Version is stored in bytes 2.1.0
        String versionZhiJia = HexUtil.byteArrToHex(deviceData[2]);
        // Each byte is turned into hex text and parsed back in base 16, so every part shows in
        // decimal; deviceData[2] = 0x01, [1] = 0x0A, [0] = 0x03 gives 1.10.3.
        String majorVersion =
                String.valueOf(Integer.parseInt(versionZhiJia, 16));
        String versionHouTai = HexUtil.byteArrToHex(deviceData[1]);
        majorVersion = majorVersion + "." + Integer.parseInt(versionHouTai, 16);

        String versionXiaoBiao = HexUtil.byteArrToHex(deviceData[0]);
        majorVersion = majorVersion + "." + Integer.parseInt(versionXiaoBiao, 16);

        String record = getCurTime() + ", " + curOperationMode + ", " + scanResult.getDevice()
                .getAddress() + ", " + scanResult.getRssi() + ", " + majorVersion;
        // Below 10 entries the record is simply prepended; at 10 the oldest (index 9) is removed
        // first, so the list stays at 10 and every record shifts down one slot.
        if (listSize < 10) {
            historyList.add(0, record);
        } else if (listSize == 10) {
            historyList.remove(9);
            historyList.add(0, record);
        }
        // Rewrites every filled slot, since each existing record has moved down by one.
        for (int i = 0; i < historyList.size(); i++) {
            txtView[i].setText(historyList.get(i));
        }
    }

    TextView historyOneTv;
    TextView historyTwoTv;
    TextView historyThreeTv;
    TextView historyFourTv;
    TextView historyFiveTv;
    TextView historySixTv;
    TextView historySevenTv;
    TextView historyEightTv;
    TextView historyNineTv;
    TextView historyTenTv;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBar("浴霸遥控器");
        setContentView(R.layout.activity_heater_panel_test2);
        // Main-looper handler used to release each button view's pressed state 500 ms later.
        handler = new Handler(Looper.getMainLooper());
        brightModeTv = findViewById(R.id.bright_mode_tv);
        nightLightModeTv = findViewById(R.id.night_light_mode_tv);
        powerModeTv = findViewById(R.id.power_mode_tv);
        holdWindHoldTv = findViewById(R.id.tv_hot_wind_hold);
        hotWindHighTv = findViewById(R.id.tv_hot_wind_high);
        howWindLowTv = findViewById(R.id.tv_hot_wind_low);
        aerationTv = findViewById(R.id.tv_aeration);
        naturalWindTv = findViewById(R.id.tv_natural_wind);
        directionTv = findViewById(R.id.tv_direction);
        dryTv = findViewById(R.id.tv_dry);
        rssiTv = findViewById(R.id.rssi_tv);
        historyOneTv = findViewById(R.id.history_one_tv);
        historyTwoTv = findViewById(R.id.history_two_tv);
        historyThreeTv = findViewById(R.id.history_three_tv);
        historyFourTv = findViewById(R.id.history_four_tv);
        historyFiveTv = findViewById(R.id.history_five_tv);
        historySixTv = findViewById(R.id.history_six_tv);
        historySevenTv = findViewById(R.id.history_seven_tv);
        historyEightTv = findViewById(R.id.history_eight_tv);
        historyNineTv = findViewById(R.id.history_nine_tv);
        historyTenTv = findViewById(R.id.history_ten_tv);
        // The signal reads 0 until the first accepted packet arrives.
        rssiTv.setText(String.format(getString(R.string.txt_product_test_signal), 0));
        // Slot order matches historyList, with index 0 holding the newest record.
        txtView[0] = historyOneTv;
        txtView[1] = historyTwoTv;
        txtView[2] = historyThreeTv;
        txtView[3] = historyFourTv;
        txtView[4] = historyFiveTv;
        txtView[5] = historySixTv;
        txtView[6] = historySevenTv;
        txtView[7] = historyEightTv;
        txtView[8] = historyNineTv;
        txtView[9] = historyTenTv;

        // Scanning starts last, after every view field used by the callbacks is assigned; the
        // scanner is given this activity and the single tag T4W1.
        String[] tabNames = new String[] {T4W1};
        bleAdvScanner = new BleAdvScanner();
        bleAdvScanner.init(this, tabNames);
        bleAdvScanner.startScanner();
    }

    private BleAdvScanner bleAdvScanner;

    @Override
    protected void onDestroy() {
        // Stops the scanner started in onCreate before the activity is torn down.
        if (bleAdvScanner != null) {
            bleAdvScanner.stopScanner();
        }
        super.onDestroy();
    }

    @Override
    public void onHandleData(byte[] deviceData, ScanResult scanResult) {
        // Byte layout read here: 0 to 2 version, 3 command, 4 sub command, 5 click type, with 0x03
        // meaning double click; the array needs at least 6 bytes.
        boolean doubleClick = deviceData[5] == 0x03;
        boolean canHandle = canHandle(deviceData[3], deviceData[4], doubleClick);
        if (!canHandle) {
            LogUtil.i(TAG, "ignore cmd...");
            return;
        }
        LogUtil.i(TAG, "start handle data...");
        // Dispatch has to come before the history update, because the record reads the
        // curOperationMode that the chosen handler sets.
        onHandleData(deviceData[4], doubleClick);
        onRssiChange(scanResult.getRssi());
        onUpdateHistoryRecord(deviceData, scanResult);
    }

    public void onBrightModeChange(boolean doubleClick) {
        // Only this handler tells a double click apart, since canHandle refuses double clicks for
        // every other sub command.
        curOperationMode = doubleClick ? "照明 (双击)" : "照明";
        brightModeTv.setPressed(true);
        // The pressed state gives a 500 ms highlight; the handlers below follow the same pattern
        // with their own view and label.
        handler.postDelayed(() -> brightModeTv.setPressed(false), 500);
    }

    public void onNightLightModeChange() {
        curOperationMode = "夜灯";
        nightLightModeTv.setPressed(true);
        handler.postDelayed(() -> nightLightModeTv.setPressed(false), 500);
    }

    public void onPowerModeChange() {
        // Unlike the other labels, this one comes from a string resource.
        curOperationMode = getString(R.string.txt_power_mode);
        powerModeTv.setPressed(true);
        handler.postDelayed(() -> powerModeTv.setPressed(false), 500);
    }

    public void onHotWindHoldChange() {
        curOperationMode = "恒温取暖";
        holdWindHoldTv.setPressed(true);
        handler.postDelayed(() -> holdWindHoldTv.setPressed(false), 500);
    }

    public void onHotWindHighChange() {
        curOperationMode = "强暖";
        hotWindHighTv.setPressed(true);
        handler.postDelayed(() -> hotWindHighTv.setPressed(false), 500);
    }

    public void onHotWindLowChange() {
        curOperationMode = "柔暖";
        howWindLowTv.setPressed(true);
        handler.postDelayed(() -> howWindLowTv.setPressed(false), 500);
    }

    public void onAerationChange() {
        curOperationMode = "换气";
        aerationTv.setPressed(true);
        handler.postDelayed(() -> aerationTv.setPressed(false), 500);
    }

    public void onNaturalWindChange() {
        curOperationMode = "自然风";
        naturalWindTv.setPressed(true);
        handler.postDelayed(() -> naturalWindTv.setPressed(false), 500);
    }

    public void onDryChange() {
        curOperationMode = "干燥";
        dryTv.setPressed(true);
        handler.postDelayed(() -> dryTv.setPressed(false), 500);
    }

    public void onDirectionChange() {
        curOperationMode = "风向";
        directionTv.setPressed(true);
        handler.postDelayed(() -> directionTv.setPressed(false), 500);
    }

    /**
     * (cmd ^ X) == 0 is the same test as cmd == X. Sub commands 3, 7 and 11 pass canHandle but
     * only reach the warning, and their history record shows them as invalid.
     */
    private void onHandleData(int cmd, boolean doubleClick) {
        if ((cmd ^ brightModeCmd) == 0) {
            onBrightModeChange(doubleClick);
            return;
        }
        if ((cmd ^ nightLightCmd) == 0) {
            onNightLightModeChange();
            return;
        }
        if ((cmd ^ powerModeCmd) == 0) {
            onPowerModeChange();
            return;
        }
        if ((cmd ^ hotWindHoldCmd) == 0) {
            onHotWindHoldChange();
            return;
        }
        if ((cmd ^ hotWindHighCmd) == 0) {
            onHotWindHighChange();
            return;
        }
        if ((cmd ^ hotWindLowCmd) == 0) {
            onHotWindLowChange();
            return;
        }
        if ((cmd ^ aerationCmd) == 0) {
            onAerationChange();
            return;
        }
        if ((cmd ^ naturalWindCmd) == 0) {
            onNaturalWindChange();
            return;
        }
        if ((cmd ^ dryCmd) == 0) {
            onDryChange();
            return;
        }
        if ((cmd ^ directionCmd) == 0) {
            onDirectionChange();
            return;
        }
        // No view lights up here, but the label set now is what onUpdateHistoryRecord writes next.
        curOperationMode = "invalid cmd " + cmd;
        LogUtil.w(TAG, "invalid cmd " + cmd);
    }
}
