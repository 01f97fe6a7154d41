/*
 * Turns a remote-and-key pair into infrared frames and plays them through an MzInfraredDevice.
 * send gets a frame list from getIrList or getIrTestList and decodes each frame with
 * IrDnaSdkHelper.getIrCode. It then sends the frames in order with a 50 ms pause after each. For
 * the air-conditioner remote type, getIrList loads the stored AirRemoteState and overlays the
 * optional temperature, mode and constructor object. It then fetches frames for that state and
 * caches the updated state in shared preferences. sendAirTest is a separate path that fetches test
 * frames and shows a toast for each frame it sends.
 */
package com.meizu.smarthome.ir.ircode;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.tiqiaa.ircode.impl.InfraredFetcher;
import com.tiqiaa.irdnasdk.IrDnaSdkHelper;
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
import com.tiqiaa.remote.entity.AirTempDisplay;
import com.tiqiaa.remote.entity.AirWet;
import com.tiqiaa.remote.entity.AirWindAmount;
import com.tiqiaa.remote.entity.AirWindDirection;
import com.tiqiaa.remote.entity.AirWindHoz;
import com.tiqiaa.remote.entity.AirWindVer;
import com.tiqiaa.remote.entity.Infrared;
import com.tiqiaa.remote.entity.Key;
import com.tiqiaa.remote.entity.Remote;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MzInfraredSender implements IInfraredSeneder {
    /**
     * Used when a frame reports frequency 0. MIN/MAX set the 36000 to 38000 Hz range that send
     * checks.
     */
    public static final int FIX_FREQ = 38000;
    public static final int MAX_MZ_FREQ = 38000;
    public static final int MIN_MZ_FREQ = 36000;

    InfraredFetcher mFetcher;
    IInfraredDevice mDevice;

    Context ct;
    int timeLimit;
    /**
     * Optional override for the air-conditioner state; its runtime class decides which field it
     * sets, and an AirPower value is applied only on the non-876 path of getIrList.
     */
    Object object;

    /**
     * timeLimit is passed unchanged to fetchAirTimeInfrareds, and the fetcher and device share
     * this context.
     */
    public MzInfraredSender(Context ct, int timeLimit, Object object) {
        this.ct = ct;
        this.timeLimit = timeLimit;
        this.object = object;
        mFetcher = new InfraredFetcher(ct);
        mDevice = new MzInfraredDevice(ct);
    }

    /**
     * Checks object's class in the order below and sets only the first matching field. A null
     * object or any unlisted class, AirPower included, leaves the state unchanged. Only called for
     * key type 876.
     */
    private void setSpecifiedValue(AirRemoteState airRemoteState) {
        if (null == object) {
            return;
        }
        if (object instanceof AirMode) {
            airRemoteState.setMode((AirMode) object);
        } else if (object instanceof AirWindAmount) {
            airRemoteState.setWind_amount((AirWindAmount) object);
        } else if (object instanceof AirWindVer) {
            airRemoteState.setWind_ver((AirWindVer) object);
        } else if (object instanceof AirWindHoz) {
            airRemoteState.setWind_hoz((AirWindHoz) object);
        } else if (object instanceof AirMute) {
            airRemoteState.setMute((AirMute) object);
        } else if (object instanceof AirPowerSaving) {
            airRemoteState.setPower_saving((AirPowerSaving) object);
        } else if (object instanceof AirTemp) {
            airRemoteState.setTemp((AirTemp) object);
        } else if (object instanceof AirWindDirection) {
            airRemoteState.setWind_direction((AirWindDirection) object);
        } else if (object instanceof AirSuper) {
            airRemoteState.setSuper_mode(((AirSuper) object));
        } else if (object instanceof AirSleep) {
            airRemoteState.setSleep((AirSleep) object);
        } else if (object instanceof AirAidHot) {
            airRemoteState.setHot((AirAidHot) object);
        } else if (object instanceof AirTempDisplay) {
            airRemoteState.setTemp_display((AirTempDisplay) object);
        } else if (object instanceof AirAnion) {
            airRemoteState.setAnion((AirAnion) object);
        } else if (object instanceof AirComfort) {
            airRemoteState.setComfort((AirComfort) object);
        } else if (object instanceof AirFlashAir) {
            airRemoteState.setFlash_air((AirFlashAir) object);
        } else if (object instanceof AirLight) {
            airRemoteState.setLight((AirLight) object);
        } else if (object instanceof AirWet) {
            airRemoteState.setWet((AirWet) object);
        }
    }

    @Override
    public List<Infrared> getIrList(Remote remote, Key key, @Nullable AirTemp temp, @Nullable AirMode mode) {
        // A missing remote, remote id or key gives an empty list, never null, so callers can
        // iterate without checks.
        if (remote == null || remote.getId() == null || key == null) {
            return Collections.emptyList();
        }
        List<Infrared> list = null;

        if (remote.getType() == 2) {
            // 空调
            AirRemoteState airRemoteState = mFetcher.getAirRemoteStatus(remote);
            if (null != airRemoteState) {

                // Key type 876 ignores temp and mode and applies object and timeLimit instead.
                if (key.getType() == 876) {
                    setSpecifiedValue(airRemoteState);
                    list = mFetcher.fetchAirTimeInfrareds(key, timeLimit, airRemoteState);
                } else {
                    if (null != temp) {
                        airRemoteState.setTemp(temp);
                    }

                    if (null != mode) {
                        airRemoteState.setMode(mode);
                    }
                    // Any object type other than AirPower is ignored on this path.
                    if (null != object && object instanceof AirPower) {
                        airRemoteState.setPower(((AirPower) object));
                        Log.i(TAG, "----------------取消定时--------  " + object);
                    }
                    list = mFetcher.fetchAirInfrareds(remote, key, airRemoteState);
                }

                // Runs after the fetch, so the cache holds the state with every override above,
                // keyed by the state's remote id. The replace swaps each "}" for the two time
                // fields plus a brace: for {"mode":1} with time t and limit l it gives
                // {"mode":1,"time":"t","time_limit":"l"}.
                SharedPreferences sharedPreferences = ct.getSharedPreferences("air_remote_sates_cache", Context.MODE_PRIVATE);
                if (null != sharedPreferences) {
                    String s = ",\"time\":\"" + airRemoteState.getTime() + "\",\"time_limit\":\"" + airRemoteState.getTime_limit() + "\"}";
                    String state = JSON.toJSONString(airRemoteState).replace("}", s);
                    sharedPreferences.edit().putString(airRemoteState.getRemote_id(), state).apply();
                }

            } else {
                Log.w(TAG, "getAirRemoteStatus is null.");
                list = mFetcher.fetchInfrareds(remote, key);
            }
        } else {
            list = mFetcher.fetchInfrareds(remote, key);
        }
        if (null == list) {
            Log.i(IInfraredSeneder.TAG, "send infrareds == null");
            return Collections.emptyList();
        }

        Log.i(IInfraredSeneder.TAG, "send ir size = " + list.size());
        return list;
    }

    @Override
    public List<Infrared> getIrTestList(Remote remote, Key key) {
        if (remote == null || remote.getId() == null || key == null) {
            return Collections.emptyList();
        }
        List<Infrared> list = null;

        // Unlike getIrList, this path reads no stored state and writes nothing to preferences.
        if (remote.getType() == 2) {
            // 空调
            list = mFetcher.fetchAirTestInfrareds(remote, key);
        } else {
            list = mFetcher.fetchInfrareds(remote, key);
        }
        if (null == list) {
            Log.i(IInfraredSeneder.TAG, "send infrareds == null");
            return Collections.emptyList();
        }
        return list;
    }

    @Override
    public void send(Remote remote, Key key, final boolean keepRemoteState, @Nullable final AirTemp temp, @Nullable final AirMode mode) {
        List<Infrared> infraredList;
        // keepRemoteState selects getIrTestList, which leaves the cached state untouched, while
        // getIrList may rewrite it. Both return non-null lists.
        if (keepRemoteState)
            infraredList = getIrTestList(remote, key);
        else infraredList = getIrList(remote, key, temp, mode);

        Iterator<Infrared> iterator = infraredList.iterator();
        while (iterator.hasNext()) {
            Infrared infrared = iterator.next();
            // Frames without data are skipped, and so are frames that getIrCode returns as null.
            if (infrared != null && infrared.getData() != null) {
                int freq = infrared.getFreq();
                int[] data = IrDnaSdkHelper.getIrCode(infrared.getFreq(), infrared.getData());
                Log.w(IInfraredSeneder.TAG, "send....###..解析出的红外数据..data = " + Arrays.toString(data));
                if (null != data) {
                    int sendFreq;
                    // Example: a 0 Hz frame goes out at 38000, and a 40000 Hz frame still goes out
                    // at 40000, because the range check below only logs a warning.
                    if (freq == 0) {
                        sendFreq = FIX_FREQ;
                    } else {
                        sendFreq = freq;
                    }

                    if (sendFreq >= MIN_MZ_FREQ && sendFreq <= MAX_MZ_FREQ) {
                    } else {
                        Log.w(IInfraredSeneder.TAG, "send ir freq is out of rang!");
                    }

                    mDevice.sendIr(sendFreq, data);
                    try {
                        // Blocks the calling thread for 50 ms after each frame, so n frames take
                        // at least n×50 ms. An interrupt is printed and the loop continues.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void sendAirTest(Remote remote, Key key) {
        if (remote == null || remote.getId() == null || key == null) {
            return;
        }

        // Uses fetchTestInfrareds rather than the air-specific test fetch. Unlike send, it passes
        // the frame frequency as is, with no 0-to-38000 default.
        List<Infrared> infrareds = mFetcher.fetchTestInfrareds(remote, key);
        if (null != infrareds) {
            Iterator<Infrared> iterator = infrareds.iterator();
            while (iterator.hasNext()) {
                Infrared infrared = iterator.next();
                if (infrared != null && infrared.getData() != null) {
                    int freq = infrared.getFreq();
                    int[] data = IrDnaSdkHelper.getIrCode(infrared.getFreq(), infrared.getData());
                    Log.w(IInfraredSeneder.TAG, "send....###..解析出的红外数据..data = " + JSON.toJSONString(data));
                    if (null != data) {
                        // Toast.makeText needs a thread with a Looper, so calling this method from
                        // a plain worker thread throws. One toast is shown for each decoded frame.
                        Toast.makeText(ct, "发送信号数据长度为：" + data.length, Toast.LENGTH_LONG).show();
                        mDevice.sendIr(freq, data);
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
