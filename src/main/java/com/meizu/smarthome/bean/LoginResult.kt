/*
 * Parcelable login response in which Gson maps the snake_case refresh_token and access_token keys
 * onto camelCase fields. Every field has a default, so Kotlin generates a no-argument constructor
 * and missing keys keep those defaults.
 */
package com.meizu.smarthome.bean

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class LoginResult(
    @SerializedName("refresh_token")
    val refreshToken: String = "",

    @SerializedName("access_token")
    val accessToken: String = "",

    val bizId: String = "",

    val userName: String = "",

    val flymeUserName: String = "",

    val phone: String = "",

    val needSetPassword: Boolean = false,

    val useWelnonexDays: Int = 0
) : Parcelable
