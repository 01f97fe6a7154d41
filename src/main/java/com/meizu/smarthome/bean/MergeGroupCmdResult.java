package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

/**
 * 发送合并组指令结果
 */
@Keep
public class MergeGroupCmdResult {
  /**
   * 任务id
   */
  public String taskId;
}
