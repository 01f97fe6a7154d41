/*
 * Test screen that listens for BLE advertisements from remotes matching the T4W1 filter and shows
 * which remote button was pressed. The scanner calls onHandleData with each payload. canHandle
 * first rejects packets that are not command 0x20, sub-commands outside 1..12, and repeats within
 * a per-button window. The private onHandleData then highlights the matching key and sets
 * curOperationMode. The signal strength and a ten-line history (time, mode, address, RSSI,
 * version) are refreshed last. The history reads curOperationMode, so the dispatch must run before
 * it.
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

public class HeaterPanelTestActivity extends BaseActivity implements IBleAdvDataListener {
    private static final String TAG = "SM_HeaterPanelTestActivity";
    private static final String T4W1 = "T4W1";
    /**
     * Sub-command codes carried in payload byte 4. Codes 3 and 7 fall inside the accepted range
     * but have no constant.
     */
    private static final int brightModeCmd = 1;
    private static final int aerationCmd = 2;
    private static final int naturalWindCmd = 4;
    private static final int directionCmd = 5;
    private static final int dryCmd = 6;
    private static final int powerModeCmd = 8;
    private static final int nightLightCmd = 9;
    private static final int hotWindHighCmd = 10;
    private static final int hotWindLowCmd = 11;
    private static final int hotWindHoldCmd = 12;

    TextView brightModeTv, nightLightModeTv, powerModeTv, holdWindHoldTv;
    TextView hotWindHighTv, howWindLowTv, aerationTv, naturalWindTv, directionTv;
    TextView dryTv, rssiTv;
    TextView historyOneTv, historyTwoTv, historyThreeTv, historyFourTv, historyFiveTv;
    TextView historySixTv, historySevenTv, historyEightTv, historyNineTv, historyTenTv;

    /**
     * Newest record sits at index 0; the list is capped at ten entries, one per history TextView.
     */
    private final ArrayList<String> historyList = new ArrayList<>();
    private final TextView[] txtView = new TextView[10];

    private String curOperationMode;
    private BleAdvScanner bleAdvScanner;
    Handler handler;

    // 12 commands, cmd index is from 1 to 12
    long[] handleTime = new long[13];

    private static final int VALID_INTERVAL = 2300; // ms


    /**
     * Accepts only command 0x20 with a sub-command of 1..12; a double press (multi) is accepted
     * only for the lighting command. Each accepted button sets its own deadline, so different
     * buttons do not block each other. Example: an accept at t=1000 sets the slot to 3300, so a
     * repeat at 2000 is dropped and one at 3300 passes. Payload bytes are signed, so values of
     * 0x80 and above arrive negative and fail the range check.
     */
    private boolean canHandle(int cmd, int subCmd, boolean multi) {
        LogUtil.i(TAG, "canHandle: cmd = " + cmd + ", subCmd = " + subCmd);

        if (cmd != 0x20) {
            return false;
        }

        if (subCmd > hotWindHoldCmd || subCmd < brightModeCmd
                || (multi && subCmd != brightModeCmd)) {
            return false;
        }

        try {
            long curTime = SystemClock.elapsedRealtime();
            if (handleTime[subCmd] > curTime) {
                return false;
            } else {
                handleTime[subCmd] = curTime + VALID_INTERVAL;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "canHandle() exception");
            return false;
        }
    }


    private String getCurTime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    public static Intent makeIntent(Context context) {
        return new Intent(context, HeaterPanelTestActivity.class);
    }

    @SuppressLint("SetTextI18n")
    private void onRssiChange(int rssi) {
        rssiTv.setText(String.format(getString(R.string.txt_product_test_signal), rssi));
    }

    /**
     * Builds the version from bytes 2, 1 and 0 as major.minor.patch by parsing each byte's hex
     * text in base 16. Once ten records exist, the oldest (index 9) is dropped before the new one
     * goes to the front. Only as many TextViews as there are records are rewritten.
     */
    private void onUpdateHistoryRecord(byte[] scanData, ScanResult scanResult) {
        int size = historyList.size();
        int major = Integer.parseInt(HexUtil.byteArrToHex(scanData[2]), 16); //取所接收的版本号
        int minor = Integer.parseInt(HexUtil.byteArrToHex(scanData[1]), 16);
        int patch = Integer.parseInt(HexUtil.byteArrToHex(scanData[0]), 16);
        String version = major + "." + minor + "." + patch;
        String record = getCurTime() + ", " + curOperationMode + ", " + scanResult.getDevice().getAddress() + ", " + scanResult.getRssi() + ", " + version;
        if (size < 10) {
            historyList.add(0, record);
        } else if (size == 10) {
            historyList.remove(9);
            historyList.add(0, record);
        }

        for (int i = 0; i < historyList.size(); i++) {
            txtView[i].setText(historyList.get(i));
        }
    }

    public void onAerationChange() {
        curOperationMode = "换气";
        aerationTv.setPressed(true);
        // The key shows pressed for 500 ms as visual feedback; the reset is posted to the
        // main-looper handler. Every mode method below follows the same pattern.
        handler.postDelayed(() -> aerationTv.setPressed(false), 500);
    }

    public void onBrightModeChange(boolean multi) {
        // A double press is recorded with its own label so the history can tell it apart from a
        // single press.
        curOperationMode = multi ? "照明 (双击)" : "照明";
        brightModeTv.setPressed(true);
        handler.postDelayed(() -> brightModeTv.setPressed(false), 500);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBar("浴霸遥控器");

        setContentView(R.layout.activity_heater_panel_test);

        // Bound to the main looper so that the delayed un-press runnables touch views on the UI
        // thread.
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

        rssiTv.setText(String.format(getString(R.string.txt_product_test_signal), 0));

        // Maps history slots to on-screen rows in top-to-bottom order; onUpdateHistoryRecord
        // indexes this array by list position.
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

        // The scanner is created and started only after every view is bound, because its callbacks
        // write to those views.
        bleAdvScanner = new BleAdvScanner();
        bleAdvScanner.init(this, new String[]{T4W1});
        bleAdvScanner.startScanner();
    }

    @Override
    protected void onDestroy() {
        // The scanner is stopped before the activity is torn down so that callbacks no longer
        // reach destroyed views.
        if (bleAdvScanner != null) {
            bleAdvScanner.stopScanner();
        }
        super.onDestroy();
    }

    public void onDirectionChange() {
        curOperationMode = "风向";
        directionTv.setPressed(true);
        handler.postDelayed(() -> directionTv.setPressed(false), 500);
    }

    public void onDryChange() {
        curOperationMode = "干燥";
        dryTv.setPressed(true);
        handler.postDelayed(() -> dryTv.setPressed(false), 500);
    }

    @Override
    public void onHandleData(byte[] data, ScanResult scanResult) {
        // Byte 3 is the command, byte 4 the sub-command, and a value of 3 in byte 5 marks a double
        // press. canHandle both filters the packet and stamps the debounce time, so it must run
        // before anything else.
        boolean multi = data[5] == 0x3;
        if (!canHandle(data[3], data[4], multi)) {
            return;
        }
        LogUtil.i(TAG, "start handle data...");
        // Sets curOperationMode, which onUpdateHistoryRecord reads two lines later.
        onHandleData(data[4], multi);
        onRssiChange(scanResult.getRssi());
        onUpdateHistoryRecord(data, scanResult);
    }

    public void onHotWindHighChange() {
        curOperationMode = "强暖";
        hotWindHighTv.setPressed(true);
        handler.postDelayed(() -> hotWindHighTv.setPressed(false), 500);
    }

    public void onHotWindHoldChange() {
        curOperationMode = "恒温取暖";
        holdWindHoldTv.setPressed(true);
        handler.postDelayed(() -> holdWindHoldTv.setPressed(false), 500);
    }

    public void onHotWindLowChange() {
        curOperationMode = "弱暖";
        howWindLowTv.setPressed(true);
        handler.postDelayed(() -> howWindLowTv.setPressed(false), 500);
    }

    public void onNaturalWindChange() {
        curOperationMode = "自然风";
        naturalWindTv.setPressed(true);
        handler.postDelayed(() -> naturalWindTv.setPressed(false), 500);
    }

    public void onNightLightModeChange() {
        curOperationMode = "夜灯";
        nightLightModeTv.setPressed(true);
        handler.postDelayed(() -> nightLightModeTv.setPressed(false), 500);
    }

    public void onPowerModeChange() {
        curOperationMode = getString(R.string.txt_power_mode);
        powerModeTv.setPressed(true);
        handler.postDelayed(() -> powerModeTv.setPressed(false), 500);
    }

    /**
     * Equality is tested through XOR, since x ^ c is zero only when x equals c.
     */
    private void onHandleData(int cmd, boolean multi) {
        if ((cmd ^ brightModeCmd) == 0) {
            onBrightModeChange(multi);
        } else if ((cmd ^ nightLightCmd) == 0) {
            onNightLightModeChange();
        } else if ((cmd ^ powerModeCmd) == 0) {
            onPowerModeChange();
        } else if ((cmd ^ hotWindHoldCmd) == 0) {
            onHotWindHoldChange();
        } else if ((cmd ^ hotWindHighCmd) == 0) {
            onHotWindHighChange();
        } else if ((cmd ^ hotWindLowCmd) == 0) {
            onHotWindLowChange();
        } else if ((cmd ^ aerationCmd) == 0) {
            onAerationChange();
        } else if ((cmd ^ naturalWindCmd) == 0) {
            onNaturalWindChange();
        } else if ((cmd ^ dryCmd) == 0) {
            onDryChange();
        } else if ((cmd ^ directionCmd) == 0) {
            onDirectionChange();
        } else {
            curOperationMode = "invalid cmd " + cmd;
            LogUtil.w(TAG, "invalid cmd " + cmd);
        }
    }
}
