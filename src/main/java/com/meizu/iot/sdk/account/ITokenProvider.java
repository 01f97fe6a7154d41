/*
 * Token source contract with a throwing fetch and a variant that does not throw.
 */
package com.meizu.iot.sdk.account;

public interface ITokenProvider {

    String getToken(boolean forceInvalid) throws AuthTokenException;

    String getTokenWithoutException(boolean force);

}
