/*
 * Part of the stand-in for the IR-code library (com.tiqiaa.*): what an air-conditioner key does
 * to the remote's state. Air-conditioner frames carry the whole state, so a key press is the
 * state after the key.
 */
package com.tiqiaa.remote;

import com.tiqiaa.remote.entity.AirAidHot;
import com.tiqiaa.remote.entity.AirAnion;
import com.tiqiaa.remote.entity.AirComfort;
import com.tiqiaa.remote.entity.AirFlashAir;
import com.tiqiaa.remote.entity.AirLight;
import com.tiqiaa.remote.entity.AirMode;
import com.tiqiaa.remote.entity.AirMute;
import com.tiqiaa.remote.entity.AirPower;
import com.tiqiaa.remote.entity.AirPowerSaving;
import com.tiqiaa.remote.entity.AirRemoteState;
import com.tiqiaa.remote.entity.AirSleep;
import com.tiqiaa.remote.entity.AirSuper;
import com.tiqiaa.remote.entity.AirTemp;
import com.tiqiaa.remote.entity.AirTime;
import com.tiqiaa.remote.entity.AirWet;
import com.tiqiaa.remote.entity.AirWindAmount;
import com.tiqiaa.remote.entity.AirWindHoz;
import com.tiqiaa.remote.entity.AirWindVer;

public final class AirStates {
    public static final int KEY_POWER = 800;
    public static final int KEY_TIMER = 876;
    public static final int KEY_CLEAN = 884;

    private AirStates() {
    }

    /** Changes state as pressing keyType would and records it as the current key. */
    public static void applyKey(AirRemoteState s, int keyType) {
        switch (keyType) {
            case KEY_POWER:
                // WORK (set when a timer is cancelled) counts as off, so the press turns it on.
                s.setPower(s.getPower() == AirPower.POWER_ON ? AirPower.POWER_OFF : AirPower.POWER_ON);
                break;
            case 811:
                s.setTemp(AirTemp.getAirTemp(s.getTemp().value() + 1));
                break;
            case 812:
                s.setTemp(AirTemp.getAirTemp(s.getTemp().value() - 1));
                break;
            case 832:
                s.setMode(s.getMode().next());
                break;
            case 833:
                // Remotes step through auto and three levels.
                s.setWind_amount(s.getWind_amount() == AirWindAmount.LEVEL_3 || s.getWind_amount() == AirWindAmount.LEVEL_4
                        ? AirWindAmount.AUTO : s.getWind_amount().next());
                break;
            case 834:
                s.setWind_hoz(AirWindHoz.getState(1 - s.getWind_hoz().value()));
                break;
            case 835:
                s.setWind_ver(AirWindVer.getState(1 - s.getWind_ver().value()));
                break;
            case 804:
                s.setMute(AirMute.getState(1 - s.getMute().value()));
                break;
            case 879:
                s.setPower_saving(AirPowerSaving.getState(1 - s.getPower_saving().value()));
                break;
            case 870:
                s.setWind_direction(s.getWind_direction().next());
                break;
            case 871:
                s.setLight(AirLight.getState(1 - s.getLight().value()));
                break;
            case 872:
                s.setSuper_mode(AirSuper.getState(1 - s.getSuper_mode().value()));
                break;
            case 873:
                s.setSleep(AirSleep.getState(1 - s.getSleep().value()));
                break;
            case 874:
                s.setFlash_air(AirFlashAir.getState(1 - s.getFlash_air().value()));
                break;
            case 875:
                s.setHot(AirAidHot.getState(1 - s.getHot().value()));
                break;
            case 877:
                s.setWet(AirWet.getState(1 - s.getWet().value()));
                break;
            case 878:
                s.setAnion(AirAnion.getState(1 - s.getAnion().value()));
                break;
            case 880:
                s.setComfort(AirComfort.getState(1 - s.getComfort().value()));
                break;
            case 881:
                s.setTemp_display(s.getTemp_display().next());
                break;
            case 882:
                s.setMode(AirMode.COOL);
                break;
            case 883:
                s.setMode(AirMode.HOT);
                break;
            default:
                // Other keys (clean, the timer) change no setting.
                break;
        }
        if (keyType != KEY_POWER && s.getPower() == AirPower.WORK) {
            s.setPower(AirPower.POWER_ON);
        }
        s.setCurrent_key(keyType);
    }

    /** Starts a timer of minutes, or stops it for 0 or less. */
    public static void setTimer(AirRemoteState s, int minutes) {
        s.setTime(minutes > 0 ? AirTime.TIME_ON : AirTime.TIME_OFF);
        s.setTime_limit(Math.max(0, minutes));
        s.setCurrent_key(KEY_TIMER);
    }
}
