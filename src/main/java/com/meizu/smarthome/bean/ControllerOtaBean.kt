/*
 * Controller firmware entry, where Gson reads the JSON key bleName into model.
 */
package com.meizu.smarthome.bean

import com.alibaba.fastjson.JSON
import com.google.gson.annotations.SerializedName

data class ControllerOtaBean(
    @SerializedName("bleName")
    var model: String = "",
    var productName: String = "",
    var version: String = "",
    var firmwareUrl: String = "",
) {

    /**
     * Converts through fastjson into its JSON object form rather than into a string.
     */
    fun toJson(): Any? {
        return JSON.toJSON(this)
    }
}
