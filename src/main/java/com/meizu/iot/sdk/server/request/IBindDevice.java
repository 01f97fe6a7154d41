/*
 * Empty marker interface that the Keep annotation protects from removal or renaming by code
 * shrinking.
 */
package com.meizu.iot.sdk.server.request;

import androidx.annotation.Keep;

@Keep
public interface IBindDevice {
}
