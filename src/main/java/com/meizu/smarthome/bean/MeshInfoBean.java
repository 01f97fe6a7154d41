/*
 * Mesh network app key, net key and a sequence number; toString labels the object "Data" and
 * prints both keys in full.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

@Keep
public class MeshInfoBean {
  public String appKey;
  public String netKey;
  public int seq;

  @Override
  public String toString() {
    return "Data{" +
        "appKey='" + appKey + '\'' +
        ", netKey='" + netKey + '\'' +
        ", seq=" + seq +
        '}';
  }
}
