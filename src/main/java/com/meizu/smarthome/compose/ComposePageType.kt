/*
 * Lists the page types, each with a title string. Every title is read through StringUtil once,
 * when the enum class is first loaded, and is then kept as a fixed value.
 */
package com.meizu.smarthome.compose

import com.meizu.smarthome.R
import com.meizu.smarthome.util.StringUtil

enum class ComposePageType(val title: String) {

    ACCOUNT(StringUtil.getString(R.string.account_center)),

    /**
     * These pages carry an empty title.
     */
    LOGIN(""),
    PHONE_BIND(""),
    MODIFY_PASSWORD(""),
    RESET_PASSWORD(""),
    SETTING_PASSWORD(""),
    DELETE_ACCOUNT(""),
    FABRIC_BIND(StringUtil.getString(R.string.txt_fabric_bind)),
    FOCUS_MODE(StringUtil.getString(R.string.txt_focus_mode)),
    BODY_REACTIVE(StringUtil.getString(R.string.txt_seat_sense)),
    SCREEN_DISPLAY(StringUtil.getString(R.string.txt_screen_display)),
    SENSE_DISTANCE(StringUtil.getString(R.string.txt_seat_distance)),
    SENSE_DURATION(StringUtil.getString(R.string.txt_seat_duration)),

    LABORATORY(StringUtil.getString(R.string.txt_laboratory)),
    LIGHT_SLEEP_AID(StringUtil.getString(R.string.txt_sleep_aid)),
    LIGHT_WAKE_UP(StringUtil.getString(R.string.txt_wake_up)),
    /**
     * Uses the same txt_sleep_aid string as LIGHT_SLEEP_AID, so both pages show the same title.
     */
    LIGHT_SLEEP(StringUtil.getString(R.string.txt_sleep_aid)),
    NIGHT_LIGHT(StringUtil.getString(R.string.txt_night_light)),
    AI_SLEEP_COMPANION(StringUtil.getString(R.string.txt_ai_sleep_companion)),

    SERVICE_MODE(StringUtil.getString(R.string.txt_service_mode)),

}
