/*
 * An Android debug screen that scans BLE advertisements for a rotary knob, turns each payload into
 * a command key, briefly highlights the matching action view, shows the signal strength and keeps
 * the last ten events as text lines. onCreate binds the views, creates the handler and starts the
 * scanner, which is initialised with two device-name strings. The scanner calls onHandleData,
 * which throttles each key to once per 2.3 seconds and then updates the operation, the RSSI and
 * the history, in that order. The field curOperation is shared between those steps. onDestroy
 * drops pending highlight callbacks and stops scanning.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.TextView;

import com.espressif.blemesh.utils.BleAdvScanner;
import com.espressif.blemesh.utils.HexUtil;
import com.espressif.blemesh.utils.IBleAdvDataListener;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.util.LogUtil;

import flyme.support.v7.app.ActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 圆形旋钮属性百宝箱调试
 *
 */

public class CircleKnobTestActivity extends BaseActivity implements IBleAdvDataListener {
    private static final String TAG = "CircleKnobTestActivity";

    private BleAdvScanner bleAdvScanner;

    private static final String T21K1 = "T21K1";
    private static final String MEIZU_SWITCH = "Meizu Switch";
    /**
     * Recomputed for every accepted event by checkIsOldType; it is true when the advertised name
     * does not contain T21K1, and it selects the "(O)" or "(N)" prefix of a history line.
     */
    private boolean isOldType;

    /**
     * Each command key is a group digit followed by the decimal value of payload byte 4, as built
     * by getCmdKey; for example group 2 and value 1 give "21", a clockwise turn.
     */
    private static final String cmdSingleClick = "11";
    private static final String cmdDoubleClick = "12";
    private static final String cmdLongPress = "13";

    private static final String cmdClockwise = "21";
    private static final String cmdCounterclockwise = "22";

    private static final String cmdPressClockwise = "31";
    private static final String cmdPressCounterclockwise = "32";

    private static final String cmdReset = "43";

    private TextView singleClickTv;
    private TextView doubleClickTv;
    private TextView longPressTv;
    private TextView clockwiseRotateTv;
    private TextView counterClockwiseRotateTv;
    private TextView pressAndClockwiseTv;
    private TextView pressAndCounterClockwiseTv;
    private TextView resetTv;

    Handler handler;
    /**
     * Maps a command key to the elapsed-realtime millisecond at which that key may be accepted
     * again.
     */
    HashMap<String, Long> handleTime = new HashMap<>();

    TextView rssiTv;
    TextView historyOneTv, historyTwoTv, historyThreeTv, historyFourTv, historyFiveTv,
            historySixTv, historySevenTv, historyEightTv, historyNineTv, historyTenTv;
    /**
     * Slot i shows historyList.get(i), so slot 0 always holds the newest record.
     */
    private final TextView[] txtView = new TextView[10];
    private final ArrayList<String> historyList = new ArrayList<>();

    public static Intent makeIntent(Context context) {
        return new Intent(context, CircleKnobTestActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_circle_knob_test);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.txt_circle_knob_test);
        }

        singleClickTv = findViewById(R.id.single_click_tv);
        doubleClickTv = findViewById(R.id.double_click_tv);
        longPressTv = findViewById(R.id.long_press_tv);

        clockwiseRotateTv = findViewById(R.id.clockwise_rotate_tv);
        counterClockwiseRotateTv = findViewById(R.id.counterclockwise_rotate_tv);

        pressAndClockwiseTv = findViewById(R.id.press_and_clockwise_tv);
        pressAndCounterClockwiseTv = findViewById(R.id.press_and_counterclockwise_tv);

        resetTv = findViewById(R.id.reset_tv);

        initRssiAndHistoryView();

        handler = new Handler();

        bleAdvScanner = new BleAdvScanner();
        // The scanner gets this activity as its data listener and the two name strings, and it is
        // initialised before startScanner is called.
        bleAdvScanner.init(this, new String[]{T21K1, MEIZU_SWITCH});
        bleAdvScanner.startScanner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Clears the delayed lambdas that un-press views, so none of them runs after the
            // activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        if (bleAdvScanner != null) {
            bleAdvScanner.stopScanner();
        }
    }

    @Override
    public void onHandleData(byte[] result, ScanResult scanResult) {
        // Needs a payload of at least five bytes, otherwise the array access throws; bytes are
        // signed, so a value such as 0x80 reaches getCmdKey as -128.
        String cmdKey = getCmdKey(result[3], result[4]);

        // The throttle works per key, so a different command arriving inside another key's 2.3
        // second window is still handled.
        if (!canHandle(cmdKey)) {
            return;
        }
        LogUtil.i(TAG, "start handle data...");

        // Must run before onUpdateHistoryRecord, because the history line reads the curOperation
        // set here.
        onHandleData(cmdKey);
        onRssiChange(scanResult.getRssi());
        onUpdateHistoryRecord(result, scanResult);
    }

    private String curOperation;

    private String getCurTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date());
    }

    private void onHandleData(String cmdKey) {
        if (TextUtils.isEmpty(cmdKey)) {
            curOperation = "null";
            LogUtil.w(TAG, "cmdKey is null");
            return;
        }
        switch (cmdKey) {
            case cmdSingleClick:
                onOperationChange(singleClickTv, R.string.txt_circle_knob_single_click);
                break;
            case cmdDoubleClick:
                onOperationChange(doubleClickTv, R.string.txt_circle_knob_double_click);
                break;
            case cmdLongPress:
                onOperationChange(longPressTv, R.string.txt_circle_knob_long_press);
                break;
            case cmdClockwise:
                onOperationChange(clockwiseRotateTv, R.string.txt_circle_knob_clockwise_rotate);
                break;
            case cmdCounterclockwise:
                onOperationChange(counterClockwiseRotateTv, R.string.txt_circle_knob_counterclockwise_rotate);
                break;
            case cmdPressClockwise:
                onOperationChange(pressAndClockwiseTv, R.string.txt_circle_knob_press_and_clockwise);
                break;
            case cmdPressCounterclockwise:
                onOperationChange(pressAndCounterClockwiseTv, R.string.txt_circle_knob_press_and_counterclockwise);
                break;
            case cmdReset:
                onOperationChange(resetTv, R.string.txt_circle_knob_reset);
                break;
            default:
                // An unknown key is still shown in the history line, as its raw key text.
                curOperation = cmdKey;
                LogUtil.w(TAG, "cmdKey " + curOperation + " is invalid");
                break;
        }
    }

    private void onOperationChange(TextView textView, int textId) {
        curOperation = getString(textId);
        textView.setPressed(true);
        // Keeps the view in its pressed state for 500 ms as visual feedback, then releases it
        // through the shared handler.
        handler.postDelayed(() -> textView.setPressed(false), 500);
    }

    @SuppressLint("SetTextI18n")
    private void onRssiChange(int rssi) {
        // The signal string resource is used as a format pattern that takes the RSSI as an int.
        rssiTv.setText(String.format(getString(R.string.txt_product_test_signal), rssi));
    }

    private String getOldAndNewTypeFlag() {
        return isOldType ? "(O)" : "(N)";
    }

    private void checkIsOldType(ScanResult scanResult) {
        ScanRecord scanRecord = scanResult.getScanRecord();
        String deviceName = scanRecord.getDeviceName();
        // For example, a device named "Meizu Switch" gives isOldType true and the "(O)" prefix.
        isOldType = !deviceName.contains(T21K1);
    }

    private void onUpdateHistoryRecord(byte[] result, ScanResult scanResult) {
        int size = historyList.size();

        // Each byte is converted to hex text and parsed back in base 16, which turns it into a
        // non-negative int; the three values are joined with dots, taking byte 2 first and byte 0
        // last.
        int hw = Integer.parseInt(HexUtil.byteArrToHex(result[2]), 16);
        int vMine = Integer.parseInt(HexUtil.byteArrToHex(result[1]), 16);
        int vSub = Integer.parseInt(HexUtil.byteArrToHex(result[0]), 16);
        String hardVersion = hw + "." + vMine + "." + vSub;

        checkIsOldType(scanResult);
        String record = getOldAndNewTypeFlag() +
                getCurTime() + ", " +
                curOperation + ", " +
                scanResult.getDevice().getAddress() + ", " +
                scanResult.getRssi() + ", " +
                hardVersion;
        // The list never grows past ten: when it is full, the oldest entry at index 9 is removed
        // before the newest is inserted at index 0.
        if (size < 10) {
            historyList.add(0, record);
        } else if (size == 10) {
            historyList.remove(9);
            historyList.add(0, record);
        }

        // Only as many views as there are records get updated, so the lower slots stay at their
        // layout text until ten events have arrived.
        for (int i = 0; i < historyList.size(); i++) {
            txtView[i].setText(historyList.get(i));
        }
    }

    private boolean canHandle(String cmdKey) {
        try {
            // elapsedRealtime is monotonic, so changes to the wall clock do not shift the throttle
            // windows.
            long currentTimeMillis = SystemClock.elapsedRealtime();

            // Worked example: key "11" accepted at 1000 stores 3300; another "11" at 3000 is
            // rejected because 3300 > 3000, and one at 3300 is accepted and stores 5600.
            if (handleTime.get(cmdKey) == null) {
                handleTime.put(cmdKey, currentTimeMillis + 2300);
                return true;
            }

            long handleCurTime = handleTime.get(cmdKey);
            if (handleCurTime <= currentTimeMillis) {
                handleTime.put(cmdKey, currentTimeMillis + 2300);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "canHandle() exception");
        }
        // Reached only when an exception was caught, in which case the event is dropped.
        return false;
    }

    private String getCmdKey(int hearder, int footer) {
        // Header values 1 to 4 are kept as the group digit and any other header becomes 1; for
        // example header 5 with footer 3 gives "13", a long press, while footer -1 gives "1-1",
        // which falls to the invalid branch.
        return ((hearder != 0x01) && (hearder != 0x02) && (hearder != 0x03) && (hearder != 0x04) ? 1 : hearder) + String.valueOf(footer);
    }

    private void initRssiAndHistoryView() {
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

        // The label shows an RSSI of 0 until the first event is accepted.
        rssiTv.setText(String.format(getString(R.string.txt_product_test_signal), 0));

        // The array order fixes which view shows which history slot: index 0 gets the newest
        // record.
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
    }
}
