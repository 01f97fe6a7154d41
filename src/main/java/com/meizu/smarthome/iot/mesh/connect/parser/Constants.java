/*
 * Result codes for mesh message parsing: 0 means success and -1 means failure.
 */
package com.meizu.smarthome.iot.mesh.connect.parser;

public class Constants {
    public static final int MESH_MESSAGE_PARSE_OK = 0;
    public static final int MESH_MESSAGE_PARSE_ERR = -1;
}
