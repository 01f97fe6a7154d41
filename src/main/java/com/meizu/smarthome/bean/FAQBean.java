/*
 * Carries one FAQ entry and can be passed through an Android Parcel.
 */
package com.meizu.smarthome.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class FAQBean implements Parcelable {
    public long id;
    public String name;
    public String content;
    public long type;
    public long prodType;
    public String typeName;

    /**
     * A public no-argument constructor lets instances be built and filled field by field.
     */
    public FAQBean(){}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.content);
        dest.writeLong(this.type);
        dest.writeLong(this.prodType);
        dest.writeString(this.typeName);
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, name, content, type, prodType,
     * typeName; a new field must be added at the same position in both.
     */
    protected FAQBean(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.content = in.readString();
        this.type = in.readLong();
        this.prodType = in.readLong();
        this.typeName = in.readString();
    }

    public static final Creator<FAQBean> CREATOR = new Creator<FAQBean>() {
        @Override
        public FAQBean createFromParcel(Parcel source) {
            return new FAQBean(source);
        }

        @Override
        public FAQBean[] newArray(int size) {
            return new FAQBean[size];
        }
    };
}
