/*
 * Stand-in for the Realtek Bluetooth firmware-update (DFU) library, used only by
 * manager/ota/MiBleOTAHelper. There is no Bluetooth GATT transport on this host, so the adapter
 * checks its inputs, reports its states and progress through the registered callback, and ends a
 * procedure with an error where the real library would connect to the device.
 */
package com.realsil.sdk.dfu.model;

/** What to update and how: Bluetooth address, image file and channel/protocol options. */
public class DfuConfig {
    private int channelType;
    private int otaWorkMode;
    private String address;
    private String filePath;
    private int fileLocation;
    private int protocolType;

    public void setChannelType(int channelType) { this.channelType = channelType; }
    public int getChannelType() { return channelType; }
    public void setOtaWorkMode(int otaWorkMode) { this.otaWorkMode = otaWorkMode; }
    public int getOtaWorkMode() { return otaWorkMode; }
    public void setAddress(String address) { this.address = address; }
    public String getAddress() { return address; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getFilePath() { return filePath; }
    public void setFileLocation(int fileLocation) { this.fileLocation = fileLocation; }
    public int getFileLocation() { return fileLocation; }
    public void setProtocolType(int protocolType) { this.protocolType = protocolType; }
    public int getProtocolType() { return protocolType; }
}
