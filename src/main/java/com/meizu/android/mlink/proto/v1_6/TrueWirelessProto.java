/*
 * Packs a common header plus identification, battery and audio sections into a Parcelable proto.
 * The default constructor registers the three sections with the base class in identification,
 * battery, audio order. Each add method replaces one section and registers the new one, and the
 * getters fetch sections back through the base class by key. Over a Parcel the four sections
 * travel as byte arrays of 10, 16, 3 and 5 bytes, written and read in the same order.
 */
package com.meizu.android.mlink.proto.v1_6;

import android.os.Parcel;
import android.os.Parcelable;

import com.meizu.android.mlink.proto.base.AudioProto;
import com.meizu.android.mlink.proto.base.BaseProto;
import com.meizu.android.mlink.proto.base.BatteryProto;
import com.meizu.android.mlink.proto.base.CommonProto;
import com.meizu.android.mlink.proto.base.IdentificationProto;

public class TrueWirelessProto
extends BaseProto
implements Parcelable {
    public static final Parcelable.Creator<TrueWirelessProto> CREATOR = new Parcelable.Creator<TrueWirelessProto>(){

        @Override
        public TrueWirelessProto createFromParcel(Parcel parcel) {
            return new TrueWirelessProto(parcel);
        }

        public TrueWirelessProto[] newArray(int size) {
            return new TrueWirelessProto[size];
        }
    };
    /**
     * Field initializers run before the constructor body, so the audio and battery sections
     * already exist when setOrderAsAdd or parse uses them.
     */
    private AudioProto audioProto = new AudioProto();
    private BatteryProto batteryProto = new BatteryProto();
    private IdentificationProto identificationProto;

    public TrueWirelessProto() {
        super(new CommonProto());
        this.identificationProto = new IdentificationProto();
        this.setOrderAsAdd(this.identificationProto);
        this.setOrderAsAdd(this.batteryProto);
        this.setOrderAsAdd(this.audioProto);
    }

    /**
     * Each readByteArray needs the exact written length, so a section whose getBytes length
     * differs from 10, 16, 3 or 5 makes reading fail with an exception.
     */
    public TrueWirelessProto(Parcel parcel) {
        super(new CommonProto());
        this.identificationProto = new IdentificationProto();
        // Sections are read in the same order writeToParcel writes them.
        byte[] bytes = new byte[10];
        parcel.readByteArray(bytes);
        this.commonProto.parse(bytes);
        bytes = new byte[16];
        parcel.readByteArray(bytes);
        this.identificationProto.parse(bytes);
        bytes = new byte[3];
        parcel.readByteArray(bytes);
        this.batteryProto.parse(bytes);
        bytes = new byte[5];
        parcel.readByteArray(bytes);
        this.audioProto.parse(bytes);
    }

    public void addAudioProto(AudioProto audioProto) {
        this.audioProto = audioProto;
        this.registerProto(audioProto);
    }

    public void addBatteryProto(BatteryProto batteryProto) {
        this.batteryProto = batteryProto;
        this.registerProto(batteryProto);
    }

    public void addIdentificationProto(IdentificationProto identificationProto) {
        this.identificationProto = identificationProto;
        this.registerProto(identificationProto);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        // Compares the toString texts, which print all four sections.
        if (object instanceof TrueWirelessProto) {
            return this.toString().equals(object.toString());
        }
        return false;
    }

    /**
     * Looks the section up in the base class by the key derived from the current field, rather
     * than returning the field directly.
     */
    public AudioProto getAudioProto() {
        return (AudioProto)this.getProtoFromList(this.getKey(this.audioProto));
    }

    public BatteryProto getBatteryProto() {
        return (BatteryProto)this.getProtoFromList(this.getKey(this.batteryProto));
    }

    public IdentificationProto getIdentificationProto() {
        return (IdentificationProto)this.getProtoFromList(this.getKey(this.identificationProto));
    }

    public String toString() {
        return "TrueWirelessProto{batteryProto=" + this.batteryProto + ", audioProto=" + this.audioProto + ", identificationProto=" + this.identificationProto + ", commonProto=" + this.commonProto + '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order is the contract with the Parcel constructor: header, identification, battery,
        // audio.
        parcel.writeByteArray(this.commonProto.getBytes());
        parcel.writeByteArray(this.identificationProto.getBytes());
        parcel.writeByteArray(this.batteryProto.getBytes());
        parcel.writeByteArray(this.audioProto.getBytes());
    }
}
