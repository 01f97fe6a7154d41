/*
 * Describes a paired device: a hex string id that is the Room primary key, optional BR, LE and
 * Wi-Fi addresses, a node type and a name. The object is passed between components as a
 * Parcelable, so writeToParcel and the Parcel constructor must keep the same field order: id, BR,
 * LE, Wi-Fi, type number, name. The type travels as its protobuf number, with -1 meaning null.
 * Equality and hashing use only the id, so two records with the same id but different addresses
 * are equal.
 */
package com.meizu.mlink.companion;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.meizu.mlink.NodeProtos;

@Entity
public class Companion implements Parcelable {

    @NonNull
    @PrimaryKey
    private String companionId;
    @Nullable
    private String brAddress;
    @Nullable
    private String leAddress;

    @Nullable
    private String wifiAddress;
    @NonNull
    private NodeProtos.NodeType companionType;
    @Nullable
    private String companionName;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
     * misaligns every later field.
     */
    public Companion(Parcel in) {
        companionId = in.readString();
        brAddress = in.readString();
        leAddress = in.readString();
        wifiAddress = in.readString();
        int type = in.readInt();
        // A -1 restores a null type, and any number that forNumber does not know also becomes
        // null.
        companionType = (type == -1 ? null : NodeProtos.NodeType.forNumber(type));
        companionName = in.readString();

    }

    public static final Creator<Companion> CREATOR = new Creator<Companion>() {
        @Override
        public Companion createFromParcel(Parcel in) {
            return new Companion(in);
        }

        @Override
        public Companion[] newArray(int size) {
            return new Companion[size];
        }
    };

    public Companion(@NonNull String mCompanionId) {
        this.companionId = mCompanionId;
    }

    @NonNull
    public String getCompanionId() {
        return companionId;
    }

    /**
     * Parses the hex id again through CompanionId on every call; nothing is cached.
     */
    public long getNumbericCompanionId() {
        return new CompanionId(companionId).getNumberic();
    }

    public String getCompanionName() {
        return companionName;
    }

    public NodeProtos.NodeType getCompanionType() {
        return companionType;
    }

    public String getBrAddress() {
        return brAddress;
    }

    public String getLeAddress() {
        return leAddress;
    }

    public String getWifiAddress() {
        return wifiAddress;
    }

    public void setCompanionType(NodeProtos.NodeType companionType) {
        this.companionType = companionType;
    }

    public void setBrAddress(String brAddress) {
        this.brAddress = brAddress;
    }

    public void setLeAddress(String leAddress) {
        this.leAddress = leAddress;
    }

    public void setWifiAddress(String wifiAddress) {
        this.wifiAddress = wifiAddress;
    }

    public void setCompanionName(String companionName) {
        this.companionName = companionName;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof Companion) {
            Companion other = (Companion) obj;
            // True only when both ids are equal; a null id never equals another instance, even one
            // whose id is also null.
            return (!(companionId == null || !companionId.equals(other.companionId)));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the id alone, and gives 0 for a null id.
        return companionId == null ? 0 : companionId.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "[companionId: " + companionId + ", companionType: " + companionType + ", brAddress: " + brAddress
                + ", leAddress: " + leAddress + ", wifiAddress: " + wifiAddress + ", name: " + companionName + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(companionId);
        dest.writeString(brAddress);
        dest.writeString(leAddress);
        dest.writeString(wifiAddress);
        // Writes -1 for a missing type, which the Parcel constructor turns back into null.
        dest.writeInt(companionType == null ? -1 : companionType.getNumber());
        dest.writeString(companionName);
    }
}
