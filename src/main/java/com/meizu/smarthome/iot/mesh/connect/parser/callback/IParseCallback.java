/*
 * Empty marker type extended by the property, provision, control and info callbacks.
 */
package com.meizu.smarthome.iot.mesh.connect.parser.callback;

public interface IParseCallback {
}
