/*
 * Delivers a PDU to each broadcast receiver that matches the MLink action. sendBroadcast turns the
 * PDU into an intent and adds the action and protobuf category. getReceiverClass then asks the
 * package manager which receivers match that intent, and sendAllBroadcasts sends one explicit copy
 * to each of them.
 */
package com.meizu.mlink.sdk.scheme;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.meizu.mlink.internal.PduProtos;

import java.util.List;

import timber.log.Timber;

public class MLinkSender {
    private static final String TAG = "MLinkSender";
    private Context context;

    public MLinkSender(Context context) {
        this.context = context;
    }

    private List<ResolveInfo> getReceiverClass(Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.queryBroadcastReceivers(
                intent, 0);
    }

    private void sendAllBroadcasts(Intent intent) {
        List<ResolveInfo> infoList = getReceiverClass(intent);
        // If no receiver matches, nothing is sent at all.
        if (infoList == null || infoList.isEmpty()) {
            return;
        }

        for (ResolveInfo info : infoList) {
            // Each receiver gets its own copy with an explicit component, so the shared intent is
            // never changed and every copy goes straight to its receiver.
            Intent realBroadcast = new Intent(intent);
            realBroadcast.setClassName(info.activityInfo.packageName,
                    info.activityInfo.name);
            Timber.tag(TAG).d("dispatching sent broadcast to %s",
                    info.activityInfo.packageName);
            context.sendBroadcast(realBroadcast);
        }

    }

    public void sendBroadcast(PduProtos.Pdu pdu) {
        Timber.tag(TAG).d("sending broadcast %s",
                pdu.getPath());
        Intent intent = PduUtils.pduToIntent(pdu);
        intent.setAction(UriConstants.ACTION);
        intent.addCategory(UriConstants.CATEGORY_USE_PROTO3);
        sendAllBroadcasts(intent);
    }
}
