/*
 * Stand-in for the IR-code library (com.tiqiaa.*), used by biz/ir/IrdnaManager and
 * ir/ircode/MzInfraredSender. Turns a key press into the frames to send. Keys of
 * TV-like remotes send their own frames; air-conditioner frames carry the whole state, so a press
 * is applied to the remote's last state (kept in DataBaseManager) and the new state is sent.
 */
package com.tiqiaa.ircode.impl;

import android.content.Context;

import com.tiqiaa.database.DataBaseManager;
import com.tiqiaa.remote.AirStates;
import com.tiqiaa.remote.IrCodeLibrary;
import com.tiqiaa.remote.entity.AirPower;
import com.tiqiaa.remote.entity.AirRemoteState;
import com.tiqiaa.remote.entity.Infrared;
import com.tiqiaa.remote.entity.Key;
import com.tiqiaa.remote.entity.Remote;

import java.util.ArrayList;
import java.util.List;

public class InfraredFetcher {
    private final Context mContext;

    public InfraredFetcher(Context context) {
        mContext = context;
    }

    /** The key's own frames; for a key not taken from remote, those of remote's key of its type. */
    public List<Infrared> fetchInfrareds(Remote remote, Key key) {
        if (remote == null || key == null) {
            return null;
        }
        if (key.getInfrareds() != null && !key.getInfrareds().isEmpty()) {
            return new ArrayList<>(key.getInfrareds());
        }
        Key own = remote.findKey(key.getType());
        return own == null || own.getInfrareds() == null ? null : new ArrayList<>(own.getInfrareds());
    }

    /** Frames for trying a key out: for an air conditioner the key pressed from the default state. */
    public List<Infrared> fetchTestInfrareds(Remote remote, Key key) {
        if (remote != null && remote.getType() == IrCodeLibrary.TYPE_AIR_CONDITIONER) {
            return fetchAirTestInfrareds(remote, key);
        }
        return fetchInfrareds(remote, key);
    }

    /** The frame of key pressed from the default state; the saved state is left alone. */
    public List<Infrared> fetchAirTestInfrareds(Remote remote, Key key) {
        if (remote == null || key == null) {
            return null;
        }
        AirRemoteState state = new AirRemoteState(remote.getId());
        AirStates.applyKey(state, key.getType());
        return frames(remote.getId(), state);
    }

    /**
     * Applies key to state (the caller's settings included), saves the result as the remote's
     * state and answers its frame. An AirPower.WORK state (a cancelled timer) stops the timer.
     */
    public List<Infrared> fetchAirInfrareds(Remote remote, Key key, AirRemoteState state) {
        if (remote == null || key == null || state == null) {
            return null;
        }
        state.setRemote_id(remote.getId());
        if (state.getPower() == AirPower.WORK) {
            AirStates.setTimer(state, 0);
        }
        AirStates.applyKey(state, key.getType());
        DataBaseManager.getInstance().saveAirRemoteState(state);
        return frames(remote.getId(), state);
    }

    /** Starts (minutes > 0) or stops the timer on state, saves it and answers its frame. */
    public List<Infrared> fetchAirTimeInfrareds(Key key, int minutes, AirRemoteState state) {
        if (key == null || state == null) {
            return null;
        }
        if (state.getRemote_id() == null) {
            state.setRemote_id(key.getRemote_id());
        }
        AirStates.setTimer(state, minutes);
        DataBaseManager.getInstance().saveAirRemoteState(state);
        return frames(state.getRemote_id(), state);
    }

    /** A copy of the remote's last state, or its default state; null for other remotes. */
    public AirRemoteState getAirRemoteStatus(Remote remote) {
        if (remote == null || remote.getType() != IrCodeLibrary.TYPE_AIR_CONDITIONER) {
            return null;
        }
        AirRemoteState state = DataBaseManager.getInstance().getAirRemoteState(remote.getId());
        return state != null ? state : new AirRemoteState(remote.getId());
    }

    private static List<Infrared> frames(String remoteId, AirRemoteState state) {
        Infrared infrared = IrCodeLibrary.get().getAirInfrared(remoteId, state);
        if (infrared == null) {
            return null;
        }
        List<Infrared> list = new ArrayList<>();
        list.add(infrared);
        return list;
    }
}
