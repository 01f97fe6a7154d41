/*
 * Groups a common header section and one SKU section into a proto that can travel in a Parcel as
 * fixed-length byte arrays. The default constructor registers the SKU section with the base class,
 * addSkuProto swaps in a new section and registers it, and getSkuProto reads it back through the
 * base class lookup. writeToParcel and the Parcel constructor must keep the same section order and
 * lengths.
 */
package com.meizu.android.mlink.proto.v1_6;

import android.os.Parcel;
import android.os.Parcelable;

import com.meizu.android.mlink.proto.base.BaseProto;
import com.meizu.android.mlink.proto.base.CommonProto;
import com.meizu.android.mlink.proto.base.SkuProto;

public class LightProto
extends BaseProto
implements Parcelable {
    public static final Parcelable.Creator<LightProto> CREATOR = new Parcelable.Creator<LightProto>(){

        @Override
        public LightProto createFromParcel(Parcel parcel) {
            return new LightProto(parcel);
        }

        public LightProto[] newArray(int size) {
            return new LightProto[size];
        }
    };
    private SkuProto skuProto;

    public LightProto() {
        super(new CommonProto());
        this.skuProto = new SkuProto();
        this.setOrderAsAdd(this.skuProto);
    }

    /**
     * Parcel.readByteArray throws unless the stored array length equals the buffer length, so the
     * 10 and 12 here must match what getBytes produced when writing.
     */
    public LightProto(Parcel parcel) {
        super(new CommonProto());
        this.skuProto = new SkuProto();
        // Sections are read in the same order writeToParcel writes them.
        byte[] bytes = new byte[10];
        parcel.readByteArray(bytes);
        this.commonProto.parse(bytes);
        bytes = new byte[12];
        parcel.readByteArray(bytes);
        this.skuProto.parse(bytes);
    }

    public void addSkuProto(SkuProto skuProto) {
        this.skuProto = skuProto;
        this.registerProto(skuProto);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        // Two instances are equal when their toString texts match, so equality follows exactly the
        // fields printed in toString.
        if (object instanceof LightProto) {
            return this.toString().equals(object.toString());
        }
        return false;
    }

    public SkuProto getSkuProto() {
        return (SkuProto)this.getProtoFromList(this.getKey(this.skuProto));
    }

    public String toString() {
        return "LightProto{, skuProto=" + this.skuProto + ", commonProto=" + this.commonProto + '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByteArray(this.commonProto.getBytes());
        parcel.writeByteArray(this.skuProto.getBytes());
    }
}
