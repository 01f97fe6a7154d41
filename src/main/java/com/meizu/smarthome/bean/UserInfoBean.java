package com.meizu.smarthome.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;

/**
 * The signed-in user as the app shows it: phone, nickname, avatar, business id and how many days
 * the user has used the app. Stored as a Parcelable by AccountStore.
 */
@Keep
public class UserInfoBean implements Parcelable {
    private String phone;
    public String nickname;
    public String icon;
    private String bizId;
    private int useWelnonexDays;

    public UserInfoBean(String phone, String nickname, String bizId, int useWelnonexDays) {
        this.phone = phone;
        this.nickname = nickname;
        this.bizId = bizId;
        this.useWelnonexDays = useWelnonexDays;
    }

    protected UserInfoBean(Parcel in) {
        phone = in.readString();
        nickname = in.readString();
        icon = in.readString();
        bizId = in.readString();
        useWelnonexDays = in.readInt();
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBizId() {
        return bizId;
    }

    public int getUseWelnonexDays() {
        return useWelnonexDays;
    }

    public void setUseWelnonexDays(int useWelnonexDays) {
        this.useWelnonexDays = useWelnonexDays;
    }

    /** The phone number with its middle four digits hidden, e.g. 138****5678. */
    public String getShowPhone() {
        if (phone == null || phone.length() < 7) {
            return phone;
        }
        int start = (phone.length() - 4) / 2;
        return phone.substring(0, start) + "****" + phone.substring(start + 4);
    }

    /** The nickname, or the masked phone number when there is none. */
    public String getShowName() {
        return TextUtils.isEmpty(nickname) ? getShowPhone() : nickname;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phone);
        dest.writeString(nickname);
        dest.writeString(icon);
        dest.writeString(bizId);
        dest.writeInt(useWelnonexDays);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserInfoBean> CREATOR = new Creator<UserInfoBean>() {
        @Override
        public UserInfoBean createFromParcel(Parcel in) {
            return new UserInfoBean(in);
        }

        @Override
        public UserInfoBean[] newArray(int size) {
            return new UserInfoBean[size];
        }
    };
}
