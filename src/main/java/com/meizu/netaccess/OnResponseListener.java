/*
 * Listener that receives either a result of type T or an error code with its message.
 */
package com.meizu.netaccess;

public interface OnResponseListener<T> {

    public void onSuccess(T data);
    public void onFailure(int errCode, String errMsg);
}
