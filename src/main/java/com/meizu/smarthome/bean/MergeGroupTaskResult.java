/*
 * Status of a group merge task: the task and user ids, an overall status code, a status per group
 * and the id of the group they are merged into.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import java.util.List;

/**
 * 合并任务状态
 */
@Keep
public class MergeGroupTaskResult {
  /**
   * 任务id
   */
  public String taskId;
  public String userId;
  /**
   * 任务状态
   */
  public int status;


  /**
   * 组信息
   */
  public List<GroupResult> groupInfoList;

  /**
   * 目标组id
   */
  public String targetGroupId;

  @Keep
  public static class GroupResult {
    /**
     * 组id
     */
    public String groupId;
    /**
     * 每个组的状态
     */
    public String status;
  }
}
