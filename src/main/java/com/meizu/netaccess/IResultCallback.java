/*
 * Callback contract that reports transfer progress, a typed result, or an error code with its
 * message.
 */
package com.meizu.netaccess;

public interface IResultCallback<T> {

    void onProgress(long progress, long max);
    public void onResponse(T result);
    public void onFailure(int errCode, String errMsg);
    
}
