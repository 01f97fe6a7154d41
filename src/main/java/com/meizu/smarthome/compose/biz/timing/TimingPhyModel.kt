/*
 * Lists the device kinds that timing supports; kotlinx.serialization writes each one by its
 * constant name.
 */
package com.meizu.smarthome.compose.biz.timing

import kotlinx.serialization.Serializable

@Serializable
internal enum class TimingPhyModel {
    /**普通智能灯*/
    LIGHT,

    /**普通智能插座*/
    OUTLET,

    /**风扇灯*/
    FAN_LIGHT,

    /**三键开关*/
    SWITCH_THREE_KEY,

    /**两键开关*/
    SWITCH_TWO_KEY,

    /**单键开关*/
    SWITCH_ONE_KEY
}
