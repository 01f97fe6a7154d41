// Stand-in for com.meizu.android.mlink.impl.sync.PduSyncManager of the MLink library: keeps the latest
// sync PDU of each path. A sync PDU carries the query "_msync_"; its value is the PDU's timestamp
// (milliseconds; "*" or none counts as 0). PDUs are stored in the app's SharedPreferences by path.
package com.meizu.android.mlink.impl.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.meizu.mlink.internal.PduProtos;

public class PduSyncManager {
    private static final String KEY_SYNC = "_msync_";
    private static final String PREFS = "mlink_pdu_sync";

    private final SharedPreferences mPrefs;

    public PduSyncManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isSyncPdu(PduProtos.Pdu pdu) {
        return pdu != null && pdu.containsQuery(KEY_SYNC);
    }

    public long getTimestamp(PduProtos.Pdu pdu) {
        if (pdu == null) {
            return 0L;
        }
        try {
            return Long.parseLong(pdu.getQueryOrDefault(KEY_SYNC, "0"));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public PduProtos.Pdu withTimestamp(PduProtos.Pdu pdu, long timestamp) {
        return pdu.toBuilder().putQuery(KEY_SYNC, String.valueOf(timestamp)).build();
    }

    public synchronized void save(PduProtos.Pdu pdu) {
        mPrefs.edit().putString(pdu.getPath(), Base64.encodeToString(pdu.toByteArray(), Base64.NO_WRAP)).apply();
    }

    /** The saved PDU for path, or null. */
    public synchronized PduProtos.Pdu getPdu(String path) {
        String saved = mPrefs.getString(path, null);
        if (saved == null) {
            return null;
        }
        try {
            return PduProtos.Pdu.parseFrom(Base64.decode(saved, Base64.NO_WRAP));
        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
            return null;
        }
    }
}
