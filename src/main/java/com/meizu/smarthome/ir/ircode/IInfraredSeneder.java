package com.meizu.smarthome.ir.ircode;

import androidx.annotation.Nullable;

import com.tiqiaa.remote.entity.AirMode;
import com.tiqiaa.remote.entity.AirTemp;
import com.tiqiaa.remote.entity.Infrared;
import com.tiqiaa.remote.entity.Key;
import com.tiqiaa.remote.entity.Remote;

import java.util.List;

/**
 * Turns remote keys into infrared frames and emits them.
 */
public interface IInfraredSeneder {

    String TAG = "IInfraredSeneder";

    /**
     * 发送红外信号
     * @param remote
     * @param key
     * @param keepRemoteState
     * @param temp
     * @param mode
     */
    void send(Remote remote, Key key, final boolean keepRemoteState, @Nullable final AirTemp temp, @Nullable final AirMode mode);


    /**
     * 空调匹配测试
     * @param remote 遥控器
     * @param key
     */
    void sendAirTest(Remote remote, Key key);

    /**
     * Frames for one key press; a non-null temp or mode overrides that setting for this request.
     */
    List<Infrared> getIrList(Remote remote, Key key, @Nullable AirTemp temp, @Nullable AirMode mode);

    /**
     * Frames used when matching a remote, looked up without temp or mode overrides.
     */
    List<Infrared> getIrTestList(Remote remote, Key key);
}
