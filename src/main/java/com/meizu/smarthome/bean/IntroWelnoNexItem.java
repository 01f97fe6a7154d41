/*
 * Subclass of DeviceInfo that adds no members, giving a distinct item type.
 */
package com.meizu.smarthome.bean;

public class IntroWelnoNexItem extends DeviceInfo{

}
