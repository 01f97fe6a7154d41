/*
 * Declares a single parse hook taking a short opcode plus message and complete byte arrays.
 */
package com.espressif.blemesh.client.abs;

public interface IMessageParser {

    void parse(short opcode, byte[] message, byte[] complete);

}
