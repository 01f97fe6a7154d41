// Stand-in for the Flyme app-update SDK (com.meizu.update), a vendor library that no registry serves:
// what an update check found.
package com.meizu.update;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateInfo implements Parcelable {

    public boolean mExistsUpdate;
    public String mVersionName;
    /** Download size, as text for display. */
    public String mSize;

    public UpdateInfo() {
    }

    protected UpdateInfo(Parcel in) {
        mExistsUpdate = in.readByte() != 0;
        mVersionName = in.readString();
        mSize = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mExistsUpdate ? 1 : 0));
        dest.writeString(mVersionName);
        dest.writeString(mSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel in) {
            return new UpdateInfo(in);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };

    @Override
    public String toString() {
        return "UpdateInfo{exists=" + mExistsUpdate + ", version=" + mVersionName + ", size=" + mSize + "}";
    }
}
