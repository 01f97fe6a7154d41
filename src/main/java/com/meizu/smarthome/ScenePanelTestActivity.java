/*
 * Runs a test screen for scene panel devices by showing the BLE advertisements they send. A
 * BleAdvScanner is set up in onCreate with three model strings, and the callback
 * onHandleData(byte[], ScanResult) gets each advertisement's manufacturer data and scan result.
 * Byte 3 of that data is a command code; canHandle lets each code through at most once per 2300
 * ms. An accepted command briefly presses its matching view, stores its label in curOperationMode,
 * updates the signal text and adds a line to the front of a history list. That list holds at most
 * ten lines, newest first, copied into the txtView slots; onDestroy drops pending handler posts
 * and stops the scanner.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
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
import java.util.Locale;

public class ScenePanelTestActivity extends BaseActivity implements IBleAdvDataListener {
    public static final String TAG = "ScenePanelTestActivity";

    /**
     * Model strings passed to the scanner's init in onCreate.
     */
    private static final String T3W2 = "T3W2", T3W1= "T3W1", T21K1= "T21K1";
    private BleAdvScanner bleAdvScanner;
    /**
     * The command codes run from 16 to 25 with no gaps, so cmd - powerModeCmd gives an index from
     * 0 to 9 into handleTime.
     */
    private static final int powerModeCmd = 16, brightModeCmd = 17, nightLightModeCmd = 18, relaxModeCmd = 19;
    private static final int eyeProtectModeCmd = 20, motherModeCmd = 21, brightnessDownModeCmd = 22;
    private static final int brightnessUpModeCmd = 23, colorTempDownModeCmd = 24, colorTempUpModeCmd = 25;

    TextView brightModeTv;
    TextView nightLightModeTv;
    TextView powerModeTv;
    TextView relaxModeTv;
    TextView eyeProtectionModeTv;
    TextView motherModeTv;
    TextView brightnessDownModeTv;
    TextView brightnessUpModeTv;
    TextView colorTemperatureUpModeTv;
    TextView colorTemperatureDownModeTv;
    TextView  rssiTv;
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

    Handler handler;
    private final ArrayList<String> historyList = new ArrayList<String>();
    private final TextView[] txtView = new TextView[10];
    private String curOperationMode;
    /**
     * Allows each command once per 2300 ms window. Example: cmd 17 gives index 1; at first
     * handleTime[1] is 0, so the command passes and now+2300 is stored, and a repeat 1000 ms later
     * is refused. Codes outside 16 to 25 return false and leave the array alone; a manufacturer
     * byte above 127 arrives negative and is refused the same way.
     */
    private boolean canHandle(int cmd) {
        int curIndex = cmd - powerModeCmd;
        if (curIndex > 9 || curIndex < 0) return  false;
        try {
            // elapsedRealtime counts from boot and does not follow wall-clock changes, so a clock
            // change cannot open or close the window.
            long curTime = SystemClock.elapsedRealtime();
            if (handleTime[curIndex] > curTime) return false;
            handleTime[curIndex] = curTime + 2300;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "canHandle() exception");
            return false;
        }
        return true;
    }

    private String getCurTime() {
        // A new formatter is built on each call; the result is the timestamp at the start of each
        // history line.
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Earliest time at which each command index is accepted again; it starts at zero, so the first
     * advertisement of each command passes.
     */
    long[] handleTime = new long[10];
    public static  Intent makeIntent(Context ctx){
        return new Intent(ctx,ScenePanelTestActivity.class);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_panel_test);
        ActionBar ab = getSupportActionBar();
        if(ab!=null){
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.txt_scene_panel);
        }
        // Runs the 500 ms un-press posts; onDestroy clears it.
        handler = new Handler();
        brightModeTv = findViewById(R.id.bright_mode_tv);
        nightLightModeTv = findViewById(R.id.night_light_mode_tv);
        powerModeTv = findViewById(R.id.power_mode_tv);
        relaxModeTv = findViewById(R.id.relax_mode_tv);
        eyeProtectionModeTv = findViewById(R.id.eye_protection_mode_tv);
        motherModeTv = findViewById(R.id.mother_mode_tv);
        brightnessDownModeTv = findViewById(R.id.brightness_down_mode_tv);
        brightnessUpModeTv = findViewById(R.id.brightness_up_mode_tv);
        colorTemperatureUpModeTv = findViewById(R.id.color_temperature_up_mode_tv);
        colorTemperatureDownModeTv = findViewById(R.id.color_temperature_down_mode_tv);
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
        // The signal text shows 0 until the first accepted advertisement brings a real RSSI.
        rssiTv.setText(String.format(this.getString(R.string.txt_product_test_signal), 0));
        // Slot order matches historyList: index 0 holds the newest line.
        txtView[0]=historyOneTv;
        txtView[1]=historyTwoTv;
        txtView[2]=historyThreeTv;
        txtView[3]=historyFourTv;
        txtView[4]=historyFiveTv;
        txtView[5]=historySixTv;
        txtView[6]=historySevenTv;
        txtView[7]=historyEightTv;
        txtView[8]=historyNineTv;
        txtView[9]=historyTenTv;
        bleAdvScanner = new BleAdvScanner();
        // The scanner is set up and started last, after every view is bound, because the callback
        // writes to those views.
        bleAdvScanner.init(this, new String[]{T21K1, T3W1, T3W2});
        bleAdvScanner.startScanner();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending un-press posts so they do not run after the activity is destroyed.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (bleAdvScanner != null) {
            bleAdvScanner.stopScanner();
        }
    }

    /**
     * XOR of two ints is zero only when they are equal, so each branch is a plain equality test; a
     * code that matches no branch is only logged.
     */
    private void onHandleData(int cmd) {
        if ((brightModeCmd ^ cmd) == 0) { // 亮度模式
            onBrightModeChange();
        } else if ((nightLightModeCmd ^ cmd) == 0) { // 小夜灯模式
            onNightLightModeChange();
        } else if ((powerModeCmd ^ cmd) == 0) { // 电源模式
            onPowerModeChange();
        } else if ((relaxModeCmd ^ cmd) == 0) { // 放松模式
            onRelaxModeChange();
        } else if ((eyeProtectModeCmd ^ cmd) == 0) { // 护眼模式
            onEyeProtectModeChange();
        } else if ((motherModeCmd ^ cmd) == 0) { // 母婴模式
            onMotherModeChange();
        } else if ((brightnessDownModeCmd ^ cmd) == 0) { // 亮度降低模式
            onBrightnessDownModeChange();
        } else if ((brightnessUpModeCmd ^ cmd) == 0) { // 亮度加强模式
            onBrightnessUpModeChange();
        } else if ((colorTempDownModeCmd ^ cmd) == 0) { // 色温降低模式
            onColorTempDownModeChange();
        } else if ((colorTempUpModeCmd ^ cmd) == 0) { // 色温增强模式
            onColorTempUpModeChange();
        } else {
            LogUtil.w(TAG, "invalid cmd " + cmd);
        }
    }

    public void onBrightModeChange() { // 亮度模式
        // Each mode handler stores its label for the next history line, shows its view pressed,
        // and posts a reset 500 ms later; the nine handlers below follow the same pattern.
        curOperationMode = this.getString(R.string.txt_bright_mode);
        brightModeTv.setPressed(true);
        handler.postDelayed(() -> brightModeTv.setPressed(false), 500);
    }

    public void onNightLightModeChange() { // 小夜灯模式
        curOperationMode = this.getString(R.string.txt_night_light_mode);
        nightLightModeTv.setPressed(true);
        handler.postDelayed(() -> nightLightModeTv.setPressed(false), 500);
    }

    public void onPowerModeChange() { // 电源模式
        curOperationMode = this.getString(R.string.txt_power_mode);
        powerModeTv.setPressed(true);
        handler.postDelayed(() -> powerModeTv.setPressed(false), 500);
    }

    public void onRelaxModeChange() { // 放松模式
        curOperationMode = this.getString(R.string.txt_relax_mode);
        relaxModeTv.setPressed(true);
        handler.postDelayed(() -> relaxModeTv.setPressed(false), 500);
    }

    public void onEyeProtectModeChange() { // 护眼模式
        curOperationMode = this.getString(R.string.txt_eye_protect_mode);
        eyeProtectionModeTv.setPressed(true);
        handler.postDelayed(() -> eyeProtectionModeTv.setPressed(false), 500);
    }

    public void onMotherModeChange() { // 母婴模式
        curOperationMode = this.getString(R.string.txt_baby_mode);
        motherModeTv.setPressed(true);
        handler.postDelayed(() -> motherModeTv.setPressed(false), 500);

    }

    public void onBrightnessDownModeChange() { // 亮度降低模式
        curOperationMode = this.getString(R.string.txt_brightness_down_mode);
        brightnessDownModeTv.setPressed(true);
        handler.postDelayed(() -> brightnessDownModeTv.setPressed(false), 500);
    }

    public void onBrightnessUpModeChange() { // 亮度加强模式
        curOperationMode = this.getString(R.string.txt_brightness_up_mode);
        brightnessUpModeTv.setPressed(true);
        handler.postDelayed(() -> brightnessUpModeTv.setPressed(false), 500);
    }

    public void onColorTempDownModeChange() { // 色温降低模式
        curOperationMode = this.getString(R.string.txt_color_temp_down_mode);
        colorTemperatureDownModeTv.setPressed(true);
        handler.postDelayed(() -> colorTemperatureDownModeTv.setPressed(false), 500);
    }

    public void onColorTempUpModeChange() { // 色温增强模式
        curOperationMode = this.getString(R.string.txt_color_temp_up_mode);
        colorTemperatureUpModeTv.setPressed(true);
        handler.postDelayed(() -> colorTemperatureUpModeTv.setPressed(false), 500);
    }

    @SuppressLint("SetTextI18n")
    private void onRssiChange(int rssi) {
        // The signal resource string is a format string, and the RSSI fills its placeholder.
        rssiTv.setText(String.format(this.getString(R.string.txt_product_test_signal), rssi));
    }

    private void onUpdateHistoryRecord(byte[] manufacturerData, ScanResult result) {

        int size = historyList.size();
        // Bytes 2, 1 and 0 are each turned into hex text and parsed back in base 16, so hex text
        // 17 gives 23; they are joined as year.month.date.
        int year = Integer.parseInt(HexUtil.byteArrToHex(manufacturerData[2]), 16);
        int month = Integer.parseInt(HexUtil.byteArrToHex(manufacturerData[1]), 16);
        int date = Integer.parseInt(HexUtil.byteArrToHex(manufacturerData[0]), 16);
        String versionData = year + "." + month + "." + date;
        // Fields in order: time, current mode label, device address, RSSI, then the dotted value
        // from bytes 0 to 2.
        String curHistoryInfo = this.getCurTime() + ", " 
                                + curOperationMode + ", " 
                                + result.getDevice().getAddress() + ", " 
                                + result.getRssi() + ", " 
                                + versionData;
        // The list is capped at ten: when it is full, the oldest line at index 9 is removed before
        // the new one goes in at index 0, so 10 entries become 9 and then 10 again. Only this
        // method adds lines, so the size never goes above ten.
        if (size < 10) {
            historyList.add(0, curHistoryInfo);
        } else if (size == 10) {
            historyList.remove(9);
            historyList.add(0, curHistoryInfo);
        }
        // Only the first size slots are rewritten; with fewer than ten lines, the later slots keep
        // whatever text they had.
        for (int i = 0; i < historyList.size(); i++) {
            txtView[i].setText(historyList.get(i));
        }
    }

    @Override
    public void onHandleData(byte[] manufacturerData, ScanResult result) {
        // The signed byte at index 3 is widened to int. The throttle check runs first, so a
        // refused repeat changes neither the mode, the RSSI nor the history.
        if (!canHandle(manufacturerData[3])) return;
        LogUtil.i(TAG, "start handle data...");
        onHandleData(manufacturerData[3]);
        onRssiChange(result.getRssi());
        // History is updated after onHandleData so that its line carries the mode label just set.
        onUpdateHistoryRecord(manufacturerData, result);
    }
}
