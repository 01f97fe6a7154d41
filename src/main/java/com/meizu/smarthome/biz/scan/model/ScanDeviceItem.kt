/*
 * Wraps a scanned BLE device with its config bean and a list of mesh nodes, and makes the bundle
 * Parcelable. The list starts with the device itself when it is mesh-enabled, and addMeshNode
 * appends more. writeToParcel and the Parcel constructor carry the device, the config and the list
 * in that same order.
 */
package com.meizu.smarthome.biz.scan.model

import android.os.Parcel
import android.os.Parcelable

import com.meizu.smarthome.bean.DeviceConfigBean
import com.meizu.smarthome.iot.scan.MzBleDevice

class ScanDeviceItem(val device: MzBleDevice, config: DeviceConfigBean) :
    Parcelable {

    var config: DeviceConfigBean
    private var meshNodesList: ArrayList<MzBleDevice>

    init {
        this.config = config
        meshNodesList = ArrayList()
        // So a mesh-enabled device plus two addMeshNode calls gives a getMeshNodeCount() of 3.
        if (device.isMeshEnable()) {
            meshNodesList.add(device)
        }
    }

    constructor(parcel: Parcel) : this(
        parcel.readParcelable(MzBleDevice::class.java.getClassLoader())!!, parcel.readParcelable(
            DeviceConfigBean::class.java.classLoader
        )!!
    ) {
        // Replaces the list that the init block just built, so the nodes come only from the
        // parcel; a null read becomes an empty list.
        meshNodesList = parcel.createTypedArrayList(MzBleDevice.CREATOR) ?: arrayListOf()
    }

    fun addMeshNode(device: MzBleDevice) {
        meshNodesList.add(device)
    }

    fun getName(): String {
        return device.deviceName
    }

    fun getIconUrl(): String {
        return config.iconUrl
    }

    fun isMeshEnable(): Boolean {
        return device.isMeshEnable()
    }

    fun getMeshNodeCount(): Int {
        return meshNodesList.size
    }

    fun getMeshNodes(): List<MzBleDevice> {
        // Returns the live backing list, not a copy.
        return meshNodesList
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(device, flags)
        parcel.writeParcelable(config, flags)
        parcel.writeTypedList(meshNodesList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ScanDeviceItem> {
        override fun createFromParcel(parcel: Parcel): ScanDeviceItem {
            return ScanDeviceItem(parcel)
        }

        override fun newArray(size: Int): Array<ScanDeviceItem?> {
            return arrayOfNulls(size)
        }
    }

}
