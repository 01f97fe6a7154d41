/*
 * Converts between Companion and the QrCodeAd protobuf message. Encoding stamps the version, then
 * appends four byte strings to the repeated companionIds field in a fixed slot order: id, BR
 * address, Wi-Fi address, LE address. A missing address becomes an empty byte string, so the later
 * slots keep their positions. Decoding rejects messages with another version or no id, and reads
 * each address slot only if it is present and non-empty. The slot order here (BR, Wi-Fi, LE)
 * differs from Companion's parcel order (BR, LE, Wi-Fi).
 */
package com.meizu.mlink.companion.ads;

import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.meizu.android.mlink.proto.utils.HexUtils;
import com.meizu.mlink.AdProtos;
import com.meizu.mlink.NodeProtos;
import com.meizu.mlink.companion.Companion;
import com.meizu.mlink.companion.util.MacAddressUtils;

import java.util.Arrays;

public class CompanionTransformer {
    private static final int MLINK_VERSION = 1;

    public static AdProtos.QrCodeAd encodeToQrCodeAd(Companion companion) {
        AdProtos.QrCodeAd.Builder adBuilder = AdProtos.QrCodeAd.newBuilder();
        // decodeFrom returns null unless the version matches this constant, so the encoder and
        // decoder must change together.
        adBuilder.setMlinkVersion(MLINK_VERSION);

        if (companion.getCompanionType() != null) {
            adBuilder.setCompanionType(companion.getCompanionType());
        }

        String logMessage = "Companion Id is bytes are " + Arrays.toString(HexUtils.hexToBytes(companion.getCompanionId()));

        // Slot 0 holds the hex id converted to raw bytes.
        adBuilder.addCompanionIds(ByteString.copyFrom(HexUtils.hexToBytes(companion.getCompanionId())));

        // BT
        String brAddress = companion.getBrAddress();
        // Slot 1 gets an empty placeholder when there is no BR address, which keeps Wi-Fi at slot
        // 2 and LE at slot 3.
        adBuilder.addCompanionIds(TextUtils.isEmpty(brAddress) ? ByteString.EMPTY :
                ByteString.copyFrom(MacAddressUtils.toBytes(brAddress)));

        // WIFI
        String wifiAddress = companion.getWifiAddress();
        adBuilder.addCompanionIds(TextUtils.isEmpty(wifiAddress) ? ByteString.EMPTY :
                ByteString.copyFrom(MacAddressUtils.toBytes(wifiAddress)));
        // BLE
        String leAddress = companion.getLeAddress();
        adBuilder.addCompanionIds(TextUtils.isEmpty(leAddress) ? ByteString.EMPTY :
                ByteString.copyFrom(MacAddressUtils.toBytes(leAddress)));

        String companionName = companion.getCompanionName();
        if (!TextUtils.isEmpty(companionName)) {
            adBuilder.setCompanionName(companionName);
        }

        return adBuilder.build();
    }

    public static Companion decodeFrom(AdProtos.QrCodeAd qrCodeAd) {
        // A null message, or any other version, yields null rather than a partial companion.
        if (qrCodeAd == null || qrCodeAd.getMlinkVersion() != MLINK_VERSION) {
            return null;
        }

        int idCount = qrCodeAd.getCompanionIdsCount();
        // Without slot 0 there is no id, so no companion can be built.
        if (idCount < 1) {
            return null;
        }

        ByteString id = qrCodeAd.getCompanionIds(0);
        Companion companion = new Companion(HexUtils.bytesToHex(id.toByteArray()));
        companion.setCompanionType(qrCodeAd.getCompanionType());

        // BT address
        ByteString brAddr = idCount > 1 ? qrCodeAd.getCompanionIds(1) : null;
        if (brAddr != null && brAddr.size() > 0) {
            companion.setBrAddress(MacAddressUtils.toHexString(brAddr.toByteArray()));
        }
        // WIFI
        ByteString wifiAddr = idCount > 2 ? qrCodeAd.getCompanionIds(2) : null;
        if (wifiAddr != null && wifiAddr.size() > 0) {
            companion.setWifiAddress(MacAddressUtils.toHexString(wifiAddr.toByteArray()));
        }

        // BLE
        ByteString leAddr = idCount > 3 ? qrCodeAd.getCompanionIds(3) : null;
        if (leAddr != null && leAddr.size() > 0) {
            companion.setLeAddress(MacAddressUtils.toHexString(leAddr.toByteArray()));
        }

        // type
        NodeProtos.NodeType type = qrCodeAd.getCompanionType();
        if (type != null) {
            companion.setCompanionType(type);
        }

        // An unset name reads as empty and leaves the name null, which mirrors the encoder, since
        // it omits empty names.
        String companionName = qrCodeAd.getCompanionName();
        if (!TextUtils.isEmpty(companionName)) {
            companion.setCompanionName(companionName);
        }

        return companion;
    }
}
