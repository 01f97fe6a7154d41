package com.meizu.smarthome.biz.ir.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One key of a remote that has no fixed place on the control page (an "extra" key): its id, key
 * type and display name. Parcelable, so a list of them travels in a dialog's arguments. The name
 * getter never returns null.
 */
public class RemoteKey implements Parcelable {
    private final long id;
    private final int type;
    private final String name;

    public RemoteKey(long id, int type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    protected RemoteKey(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        name = in.readString();
    }

    public static final Creator<RemoteKey> CREATOR = new Creator<RemoteKey>() {
        @Override
        public RemoteKey createFromParcel(Parcel in) {
            return new RemoteKey(in);
        }

        @Override
        public RemoteKey[] newArray(int size) {
            return new RemoteKey[size];
        }
    };

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeString(name);
    }
}
