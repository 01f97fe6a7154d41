/*
 * Stand-in for the IR-code library (com.tiqiaa.*), used by biz/ir/IrdnaManager and
 * ir/ircode/MzInfraredSender. The local store: the remotes the user saved (kept
 * in memory and, once TiqiaaService.init has run, as a list of ids in
 * <files dir>/tiqiaa/saved_remotes.txt, read back through the code data), the last state of each
 * air-conditioner remote (in memory), and the city and TV-provider tables of the code data.
 */
package com.tiqiaa.database;

import android.content.Context;

import com.tiqiaa.icontrol.util.TiqiaaService;
import com.tiqiaa.remote.IrCodeLibrary;
import com.tiqiaa.remote.entity.AirRemoteState;
import com.tiqiaa.remote.entity.Remote;
import com.tiqiaa.tv.entity.City;
import com.tiqiaa.tv.entity.TvProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataBaseManager {
    private static DataBaseManager sInstance;

    private final Map<String, Remote> mRemotes = new LinkedHashMap<>();
    private final Map<String, AirRemoteState> mAirStates = new HashMap<>();
    private boolean mLoaded;

    public static synchronized DataBaseManager getInstance() {
        if (sInstance == null) {
            sInstance = new DataBaseManager();
        }
        return sInstance;
    }

    public synchronized List<Remote> getAllRemotes() {
        load();
        return new ArrayList<>(mRemotes.values());
    }

    public synchronized Remote getRemoteById(String remoteId) {
        load();
        return remoteId == null ? null : mRemotes.get(remoteId);
    }

    public synchronized void saveRemote(Remote remote) {
        if (remote == null || remote.getId() == null) {
            return;
        }
        load();
        mRemotes.put(remote.getId(), remote);
        store();
    }

    public synchronized void deleteRemote(Remote remote) {
        if (remote != null) {
            deleteRemoteById(remote.getId());
        }
    }

    public synchronized void deleteRemoteById(String remoteId) {
        load();
        if (remoteId != null && mRemotes.remove(remoteId) != null) {
            mAirStates.remove(remoteId);
            store();
        }
    }

    /** A copy of the last state saved for the remote, or null. */
    public synchronized AirRemoteState getAirRemoteState(String remoteId) {
        AirRemoteState state = remoteId == null ? null : mAirStates.get(remoteId);
        return state == null ? null : state.copy();
    }

    public synchronized void saveAirRemoteState(AirRemoteState state) {
        if (state != null && state.getRemote_id() != null) {
            mAirStates.put(state.getRemote_id(), state.copy());
        }
    }

    public City getCityByName(String name) {
        return IrCodeLibrary.get().getCityByName(name);
    }

    public List<TvProvider> getProvidersFromCity(int cityId) {
        return IrCodeLibrary.get().getProviders(cityId);
    }

    private File file() {
        Context context = TiqiaaService.getContext();
        return context == null ? null : new File(new File(context.getFilesDir(), "tiqiaa"), "saved_remotes.txt");
    }

    private void load() {
        if (mLoaded) {
            return;
        }
        File file = file();
        if (file == null) {
            return;
        }
        mLoaded = true;
        if (!file.isFile()) {
            return;
        }
        try {
            for (String id : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                Remote remote = id.isEmpty() || mRemotes.containsKey(id) ? null : IrCodeLibrary.get().getRemote(id);
                if (remote != null) {
                    mRemotes.put(id, remote);
                }
            }
        } catch (IOException e) {
            // an unreadable file leaves only the remotes saved in this run
        }
    }

    private void store() {
        File file = file();
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), mRemotes.keySet(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // kept in memory only
        }
    }
}
