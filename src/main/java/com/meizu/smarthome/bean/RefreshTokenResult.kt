/*
 * Token refresh response whose fields are nullable, because parsed JSON can still hold explicit
 * nulls despite the empty-string defaults.
 */
package com.meizu.smarthome.bean

import com.google.gson.annotations.SerializedName

data class RefreshTokenResult(
    @SerializedName("access_token")
    val accessToken: String? = "",
    @SerializedName("refresh_token")
    val refreshToken: String? = "",
    val bizId: String? = ""
)
