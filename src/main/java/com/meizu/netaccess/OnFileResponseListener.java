/*
 * Listener for file transfers that receives a String result, plus progress updates as a current
 * value against a maximum.
 */
package com.meizu.netaccess;

public interface OnFileResponseListener extends OnResponseListener<String> {

    public void onProgress(long progress, long max); 
}
