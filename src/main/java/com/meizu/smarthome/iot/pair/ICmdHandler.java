/*
 * Contract for sending data as frames and receiving frames rebuilt into packages.
 */
package com.meizu.smarthome.iot.pair;

public interface ICmdHandler {

    void send(byte[] data);

    void nextCmd();

    void onRead(byte[] data);

    void onReadPackage(byte[] data);

    int getAvailableDataSize();
}
