/*
 * Tracks the last known state of an infrared-controlled air conditioner so a caller can work out
 * what to send on the next key press. On/off features are kept as library enum fields. Each
 * getAirX getter returns the opposite of the stored value, which is the state a toggle would
 * produce, while the matching isOpenX reports the stored state. Mode, wind amount, wind direction
 * and temperature display are kept as an index into a public list. setCurX stores that index and
 * getNextX returns the following entry, wrapping to the first. Nothing is set at construction, so
 * toggles start null and indices start at 0.
 */
package com.meizu.smarthome.biz.ir.bean;

import com.tiqiaa.remote.entity.AirAidHot;
import com.tiqiaa.remote.entity.AirAnion;
import com.tiqiaa.remote.entity.AirComfort;
import com.tiqiaa.remote.entity.AirFlashAir;
import com.tiqiaa.remote.entity.AirLight;
import com.tiqiaa.remote.entity.AirMode;
import com.tiqiaa.remote.entity.AirMute;
import com.tiqiaa.remote.entity.AirPowerSaving;
import com.tiqiaa.remote.entity.AirSleep;
import com.tiqiaa.remote.entity.AirSuper;
import com.tiqiaa.remote.entity.AirTempDisplay;
import com.tiqiaa.remote.entity.AirWet;
import com.tiqiaa.remote.entity.AirWindAmount;
import com.tiqiaa.remote.entity.AirWindDirection;
import com.tiqiaa.remote.entity.AirWindHoz;
import com.tiqiaa.remote.entity.AirWindVer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IrAirState {
    public static final int AIR_CLEAN = 884;

    /**
     * 空调列表支持的模式
     */
    public List<AirMode> airModes = new ArrayList<>(Arrays.asList(AirMode.AUTO, AirMode.COOL, AirMode.DRY, AirMode.HOT,
            AirMode.WIND));
    /**
     * The order of each list is the order the getNext methods cycle through, and the cur indices
     * are positions in it, so reordering or editing a list after its index is set changes which
     * value that index means.
     */
    public List<AirWindAmount> airWindAmounts = new ArrayList<>(Arrays.asList(AirWindAmount.AUTO, AirWindAmount
        .LEVEL_1, AirWindAmount.LEVEL_2, AirWindAmount.LEVEL_3));
    public List<AirWindDirection> airWindDirections = new ArrayList<>(Arrays.asList(AirWindDirection.AUTO,
            AirWindDirection.UP, AirWindDirection.MIDDLE, AirWindDirection.DOWN));
    public List<AirTempDisplay> airTempDisplays = new ArrayList<>(Arrays.asList(AirTempDisplay.DISPLAY_NONE,
            AirTempDisplay.DISPLAY_OUTDOOR_TEMP, AirTempDisplay.DISPLAY_INDOOR_TEMP, AirTempDisplay.DISPLAY_TARGET_TEMP));
    /**
     * Swing fields have no isOpen method: getAirWindHoz and getAirWindVer read them as toggles,
     * and getCurWindVer reads airWindVer directly.
     */
    private AirWindHoz airWindHoz;
    private AirWindVer airWindVer;
    /**
     * Positions into the lists above; -1 when the last setCur call passed a value absent from its
     * list.
     */
    private int cueWindAmountIndex;
    private int curModeIndex;
    private int curTempDisplayIndex;
    private int curWindDirectionIndex;

    /**
     * Any value other than AIDHOT_ON, including null before setAirAidHot is called, yields
     * AIDHOT_ON; every getAirX toggle getter below inverts its field the same way.
     */
    public AirAidHot getAirAidHot() {
        if(AirAidHot.AIDHOT_ON == airAidHot){
            return AirAidHot.AIDHOT_OFF;
        }
        return AirAidHot.AIDHOT_ON;
    }

    public AirAnion getAirAnion() {
        if(AirAnion.ANION_ON == airAnion){
            return AirAnion.ANION_OFF;
        }
        return AirAnion.ANION_ON;
    }

    public AirComfort getAirComfort() {
        if(AirComfort.COMFORT_ON == airComfort){
            return AirComfort.COMFORT_OFF;
        }
        return AirComfort.COMFORT_ON;
    }

    public AirFlashAir getAirFlashAir() {
        if(AirFlashAir.FLASH_ON == airFlashAir){
            return AirFlashAir.FLASH_OFF;
        }
        return AirFlashAir.FLASH_ON;
    }

    public AirLight getAirLight() {
        if(AirLight.LIGHT_ON == airLight){
            return AirLight.LIGHT_OFF;
        }
        return AirLight.LIGHT_ON;
    }

    public AirMute getAirMute() {
        if(AirMute.MUTE_ON == airMute){
            return AirMute.MUTE_OFF;
        }
        return AirMute.MUTE_ON;
    }

    public AirPowerSaving getAirPowerSaving() {
        if(AirPowerSaving.POWER_SAVING_ON == airPowerSaving){
            return AirPowerSaving.POWER_SAVING_OFF;
        }
        return AirPowerSaving.POWER_SAVING_ON;
    }

    public AirSleep getAirSleep() {
        if(AirSleep.SLEEP_ON == airSleep){
            return AirSleep.SLEEP_OFF;
        }
        return AirSleep.SLEEP_ON;
    }

    public AirSuper getAirSuper() {
        if(AirSuper.SUPER_ON == airSuper){
            return AirSuper.SUPER_OFF;
        }
        return AirSuper.SUPER_ON;
    }

    public AirWet getAirWet() {
        if(AirWet.WET_ON == airWet){
            return AirWet.WET_OFF;
        }
        return AirWet.WET_ON;
    }

    public AirWindHoz getAirWindHoz() {
        if(AirWindHoz.HOZ_ON == airWindHoz){
            return AirWindHoz.HOZ_OFF;
        }
        return AirWindHoz.HOZ_ON;
    }

    public AirWindVer getAirWindVer() {
        if(AirWindVer.VER_ON == airWindVer){
            return AirWindVer.VER_OFF;
        }
        return AirWindVer.VER_ON;
    }

    /**
     * Unlike getAirWindVer, this returns the stored value itself, substituting VER_OFF when none
     * has been set.
     */
    public AirWindVer getCurWindVer() {
        if (airWindVer == null) {
            return AirWindVer.VER_OFF;
        }
        return airWindVer;
    }

    /**
     * Wraps around: with the five default modes and curModeIndex 4 (WIND), 4 >= 4 returns AUTO,
     * while curModeIndex 1 (COOL) returns DRY. An index of -1 passes the bound check and returns
     * entry 0. The other getNext methods follow the same rule.
     */
    public AirMode getNextAirMode() {
        if (curModeIndex >= (airModes.size() - 1)) {
            return airModes.get(0);
        }
        return airModes.get(curModeIndex + 1);
    }

    public AirTempDisplay getNextAirTempDisplay() {
        if (curTempDisplayIndex >= (airTempDisplays.size() - 1)) {
            return airTempDisplays.get(0);
        }
        return airTempDisplays.get(curTempDisplayIndex + 1);
    }

    public AirWindAmount getNextAirWindAmount(){
        if(cueWindAmountIndex >= (airWindAmounts.size() - 1)){
            return airWindAmounts.get(0);
        }
        return airWindAmounts.get(cueWindAmountIndex + 1);
    }

    public AirWindDirection getNextAirWindDirection() {
        if (curWindDirectionIndex >= (airWindDirections.size() - 1)) {
            return airWindDirections.get(0);
        }
        return airWindDirections.get(curWindDirectionIndex + 1);
    }

    /**
     * Reads the list at curModeIndex directly, so an index of -1 from an unmatched setCurAirMode
     * throws IndexOutOfBoundsException here, as it does in isHotMode.
     */
    public boolean isCoolMode() {
        return AirMode.COOL == airModes.get(curModeIndex);
    }

    public boolean isHotMode() {
        return AirMode.HOT == airModes.get(curModeIndex);
    }

    /**
     * isOpen checks compare only against the ON constant, so an unset (null) field reads as off.
     */
    public boolean isOpenAirAidHot(){
        return AirAidHot.AIDHOT_ON == airAidHot;
    }

    private AirAidHot airAidHot;

    public boolean isOpenAirAnion() {
        return AirAnion.ANION_ON == airAnion;
    }

    private AirAnion airAnion;

    public boolean isOpenAirComfort() {
        return AirComfort.COMFORT_ON == airComfort;
    }

    private AirComfort airComfort;

    public boolean isOpenAirFlashAir() {
        return AirFlashAir.FLASH_ON == airFlashAir;
    }

    private AirFlashAir airFlashAir;

    public boolean isOpenAirLight() {
        return AirLight.LIGHT_ON == airLight;
    }

    private AirLight airLight;

    public boolean isOpenAirSleep() {
        return AirSleep.SLEEP_ON == airSleep;
    }

    private AirSleep airSleep;

    public boolean isOpenAirSuper() {
        return AirSuper.SUPER_ON == airSuper;
    }

    private AirSuper airSuper;

    /**
     * Temperature display counts as on whenever the current entry is anything but DISPLAY_NONE; at
     * the default index 0 it is off.
     */
    public boolean isOpenAirTempDisplay() {
        return AirTempDisplay.DISPLAY_NONE != airTempDisplays.get(curTempDisplayIndex);
    }

    public boolean isOpenAirWet() {
        return AirWet.WET_ON == airWet;
    }

    private AirWet airWet;

    /**
     * A plain boolean, unlike the enum toggles, so it defaults to false and has no inverting
     * getter.
     */
    private boolean isOpenClean;

    public boolean isOpenClean() {
        return isOpenClean;
    }

    /**
     * 判断是否开启风向，默认true
     */
    public boolean isOpenWindDirection() {
        return true;
    }

    public void setAirAidHot(AirAidHot airAidHot) {
        this.airAidHot = airAidHot;
    }

    public void setAirAnion(AirAnion airAnion) {
        this.airAnion = airAnion;
    }

    public void setAirComfort(AirComfort airComfort) {
        this.airComfort = airComfort;
    }

    public void setAirFlashAir(AirFlashAir airFlashAir) {
        this.airFlashAir = airFlashAir;
    }

    public void setAirLight(AirLight airLight) {
        this.airLight = airLight;
    }

    public void setAirMute(AirMute airMute) {
        this.airMute = airMute;
    }

    /**
     * Mute and power-saving have setters and inverting getters but no isOpen check.
     */
    private AirMute airMute;

    public void setAirPowerSaving(AirPowerSaving airPowerSaving) {
        this.airPowerSaving = airPowerSaving;
    }

    private AirPowerSaving airPowerSaving;

    public void setAirSleep(AirSleep airSleep) {
        this.airSleep = airSleep;
    }

    public void setAirSuper(AirSuper airSuper) {
        this.airSuper = airSuper;
    }

    public void setAirWet(AirWet airWet) {
        this.airWet = airWet;
    }

    public void setAirWindHoz(AirWindHoz airWindHoz) {
        this.airWindHoz = airWindHoz;
    }

    public void setAirWindVer(AirWindVer airWindVer) {
        this.airWindVer = airWindVer;
    }

    /**
     * Stores indexOf, which is -1 when airMode is null or not in airModes; the other setCur
     * methods behave the same way with their own lists.
     */
    public void setCurAirMode(AirMode airMode) {
        curModeIndex = airModes.indexOf(airMode);
    }

    public void setCurAirWindAmount(AirWindAmount airWindAmount) {
        cueWindAmountIndex = airWindAmounts.indexOf(airWindAmount);
    }

    public void setCurTempDisplayIndex(AirTempDisplay airTempDisplay) {
        curTempDisplayIndex = airTempDisplays.indexOf(airTempDisplay);
    }

    public void setCurWindDirectionIndex(AirWindDirection airWindDirection) {
        curWindDirectionIndex = airWindDirections.indexOf(airWindDirection);
    }

    public void setOpenClean(boolean openClean) {
        isOpenClean = openClean;
    }

}
