/*
 * Adds no members to DeviceInfo, yet never equals a plain DeviceInfo, because DeviceInfo.equals
 * checks getClass.
 */
package com.meizu.smarthome.bean;

public class AddDeviceItem extends DeviceInfo {

}
