/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: the state an
 * air-conditioner remote last sent. The whole state goes out in every frame (see
 * ircode.impl.InfraredFetcher), so the library keeps one per remote.
 */
package com.tiqiaa.remote.entity;

public class AirRemoteState {
    private String remote_id;
    private AirPower power = AirPower.POWER_OFF;
    private AirMode mode = AirMode.AUTO;
    private AirTemp temp = AirTemp.getAirTemp(26);
    private AirWindAmount wind_amount = AirWindAmount.AUTO;
    private AirWindDirection wind_direction = AirWindDirection.AUTO;
    private AirWindHoz wind_hoz = AirWindHoz.HOZ_OFF;
    private AirWindVer wind_ver = AirWindVer.VER_OFF;
    private AirSuper super_mode = AirSuper.SUPER_OFF;
    private AirSleep sleep = AirSleep.SLEEP_OFF;
    private AirAidHot hot = AirAidHot.AIDHOT_OFF;
    private AirAnion anion = AirAnion.ANION_OFF;
    private AirComfort comfort = AirComfort.COMFORT_OFF;
    private AirFlashAir flash_air = AirFlashAir.FLASH_OFF;
    private AirLight light = AirLight.LIGHT_OFF;
    private AirMute mute = AirMute.MUTE_OFF;
    private AirPowerSaving power_saving = AirPowerSaving.POWER_SAVING_OFF;
    private AirWet wet = AirWet.WET_OFF;
    private AirTempDisplay temp_display = AirTempDisplay.DISPLAY_NONE;
    private AirTime time = AirTime.TIME_OFF;
    /** Minutes of the running timer, 0 without one. */
    private int time_limit;
    /** Type of the key sent last, 0 before any. */
    private int current_key;

    public AirRemoteState() {
    }

    public AirRemoteState(String remoteId) {
        this.remote_id = remoteId;
    }

    /** A field-by-field copy. */
    public AirRemoteState copy() {
        AirRemoteState s = new AirRemoteState(remote_id);
        s.power = power; s.mode = mode; s.temp = temp; s.wind_amount = wind_amount;
        s.wind_direction = wind_direction; s.wind_hoz = wind_hoz; s.wind_ver = wind_ver;
        s.super_mode = super_mode; s.sleep = sleep; s.hot = hot; s.anion = anion; s.comfort = comfort;
        s.flash_air = flash_air; s.light = light; s.mute = mute; s.power_saving = power_saving;
        s.wet = wet; s.temp_display = temp_display; s.time = time; s.time_limit = time_limit;
        s.current_key = current_key;
        return s;
    }

    public String getRemote_id() { return remote_id; }
    public void setRemote_id(String remote_id) { this.remote_id = remote_id; }
    public AirPower getPower() { return power; }
    public void setPower(AirPower power) { this.power = power; }
    public AirMode getMode() { return mode; }
    public void setMode(AirMode mode) { this.mode = mode; }
    public AirTemp getTemp() { return temp; }
    public void setTemp(AirTemp temp) { this.temp = temp; }
    public AirWindAmount getWind_amount() { return wind_amount; }
    public void setWind_amount(AirWindAmount wind_amount) { this.wind_amount = wind_amount; }
    public AirWindDirection getWind_direction() { return wind_direction; }
    public void setWind_direction(AirWindDirection wind_direction) { this.wind_direction = wind_direction; }
    public AirWindHoz getWind_hoz() { return wind_hoz; }
    public void setWind_hoz(AirWindHoz wind_hoz) { this.wind_hoz = wind_hoz; }
    public AirWindVer getWind_ver() { return wind_ver; }
    public void setWind_ver(AirWindVer wind_ver) { this.wind_ver = wind_ver; }
    public AirSuper getSuper_mode() { return super_mode; }
    public void setSuper_mode(AirSuper super_mode) { this.super_mode = super_mode; }
    public AirSleep getSleep() { return sleep; }
    public void setSleep(AirSleep sleep) { this.sleep = sleep; }
    public AirAidHot getHot() { return hot; }
    public void setHot(AirAidHot hot) { this.hot = hot; }
    public AirAnion getAnion() { return anion; }
    public void setAnion(AirAnion anion) { this.anion = anion; }
    public AirComfort getComfort() { return comfort; }
    public void setComfort(AirComfort comfort) { this.comfort = comfort; }
    public AirFlashAir getFlash_air() { return flash_air; }
    public void setFlash_air(AirFlashAir flash_air) { this.flash_air = flash_air; }
    public AirLight getLight() { return light; }
    public void setLight(AirLight light) { this.light = light; }
    public AirMute getMute() { return mute; }
    public void setMute(AirMute mute) { this.mute = mute; }
    public AirPowerSaving getPower_saving() { return power_saving; }
    public void setPower_saving(AirPowerSaving power_saving) { this.power_saving = power_saving; }
    public AirWet getWet() { return wet; }
    public void setWet(AirWet wet) { this.wet = wet; }
    public AirTempDisplay getTemp_display() { return temp_display; }
    public void setTemp_display(AirTempDisplay temp_display) { this.temp_display = temp_display; }
    public AirTime getTime() { return time; }
    public void setTime(AirTime time) { this.time = time; }
    public int getTime_limit() { return time_limit; }
    public void setTime_limit(int time_limit) { this.time_limit = time_limit; }
    public int getCurrent_key() { return current_key; }
    public void setCurrent_key(int current_key) { this.current_key = current_key; }
}
