package com.meizu.smarthome.event.custom;

import androidx.annotation.Keep;

import com.jeremyliao.liveeventbus.core.LiveEvent;

/**
 * 展示授权弹窗事件
 */
@Keep
public class ShowAuthDialogEvent implements LiveEvent {

}
