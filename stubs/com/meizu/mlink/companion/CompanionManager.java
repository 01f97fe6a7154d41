// Stand-in for com.meizu.mlink.companion.CompanionManager of the MLink library (partly present in the
// tree): the local companion (this phone: an id made once and kept in SharedPreferences, its name and
// Bluetooth address) and the remote companions kept in the companion database.
package com.meizu.mlink.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.meizu.mlink.NodeProtos;
import com.meizu.mlink.companion.db.CompanionDao;
import com.meizu.mlink.companion.db.CompanionDatabase;
import com.meizu.mlink.companion.util.CompanionUtil;
import com.meizu.mlink.companion.util.MacAddressUtils;
import com.meizu.mlink.sdk.BluetoothState;
import com.meizu.mlink.sdk.MLinkDevice;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

public class CompanionManager {
    private static final String PREFS = "mlink_companion";
    private static final String KEY_LOCAL_ID = "local_companion_id";

    private static CompanionManager sInstance;

    private final Context mContext;
    private final CompanionDao mDao;
    private Companion mLocal;

    private CompanionManager(Context context) {
        mContext = context.getApplicationContext();
        mDao = CompanionDatabase.getInstance(mContext).companionDao();
    }

    public static synchronized CompanionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CompanionManager(context);
        }
        return sInstance;
    }

    public static synchronized void clearInstance() {
        sInstance = null;
        CompanionDatabase.clearInstance();
    }

    public synchronized Companion getLocalCompanion() {
        if (mLocal == null) {
            SharedPreferences sp = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = sp.getString(KEY_LOCAL_ID, null);
            if (id == null) {
                id = String.format("%016x", new SecureRandom().nextLong());
                sp.edit().putString(KEY_LOCAL_ID, id).apply();
            }
            Companion local = new Companion(id);
            local.setCompanionType(NodeProtos.NodeType.PHONE);
            local.setCompanionName(Build.MODEL);
            local.setBrAddress(MacAddressUtils.getBrMacAddress(mContext));
            mLocal = local;
        }
        return mLocal;
    }

    private List<Companion> remotesOf(List<Companion> all) {
        String localId = getLocalCompanion().getCompanionId();
        List<Companion> remotes = new ArrayList<>();
        for (Companion c : all) {
            if (!localId.equals(c.getCompanionId())) {
                remotes.add(c);
            }
        }
        return remotes;
    }

    /** The remote companions, again on each change of the database. */
    public Flowable<List<Companion>> getRemoteCompanionStream() {
        return mDao.getAllCompanionsAsync().map(this::remotesOf);
    }

    /** Like getRemoteCompanionStream, but empty while Bluetooth is off. */
    public Flowable<List<Companion>> getRemoteCompanionsStreamWithBluetoothState() {
        return getRemoteCompanionStream().map(list ->
                BluetoothState.getInstance(mContext).isEnabled() ? list : Collections.<Companion>emptyList());
    }

    public List<MLinkDevice> getRemoteMLinkDevices() {
        List<MLinkDevice> devices = new ArrayList<>();
        for (Companion c : remotesOf(mDao.getAllCompanions())) {
            devices.add(CompanionUtil.toDevice(c));
        }
        return devices;
    }

    public void saveRemoteCompanionAsync(Companion companion) {
        mDao.insertAsync(companion).subscribeOn(Schedulers.io()).subscribe(() -> { }, Throwable::printStackTrace);
    }

    public void removeRemoteCompanionAsync(String companionId) {
        mDao.deleteAsync(companionId).subscribeOn(Schedulers.io()).subscribe(() -> { }, Throwable::printStackTrace);
    }
}
