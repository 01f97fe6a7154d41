/*
 * Maps account service error codes to user-facing messages. The constants name the codes from
 * 20001 to 20017, and getMessage turns one code into display text. Some of that text comes from
 * string resources and the rest from inline Chinese literals.
 */
package com.meizu.smarthome.manager

import com.meizu.smarthome.R
import com.meizu.smarthome.util.StringUtil

object AccountErrorResource {
    const val ERR_ADD_USER = 20001 // 添加用户失败
    const val ERR_REFRESH_TOKEN_IN_VAIN = 20002 // refreshToken 无效
    const val ERR_NOT_FOUND_PHONE_USER = 20003 // 根据手机号获取用户失败，该手机号未进行注册
    const val ERR_LOGIN_ERROR = 20004 // 用户名或密码错误
    const val ERR_ACCESS_TOKEN_IN_VAIN = 20005 // accessToken 无效
    const val ERR_NOT_FOUND_OPEN_ID_USER = 20006 // 根据 OpenId 获取不到用户
    const val ERR_DOUBLE_CHECK_CAPTCHA_ERROR = 20007 // 行为验证码校验不通过
    const val ERR_SEND_PHONE_CODE_DAY_LIMIT = 20008 // 当天获取验证码已超过 5 次，请明天再试
    const val ERR_SEND_PHONE_CODE_LIMIT = 20009 // 两次获取验证码的时间必须大于 1 分钟
    const val ERR_SEND_PHONE_CODE_ERROR = 20010 // 发送短信失败，请重试
    const val ERR_CHECK_PHONE_CODE_ERROR = 20011 // 验证码错误，请重新输入
    const val ERR_PASSWORD_ERROR = 20012 // 密码错误，请重新输入
    const val ERR_PASSWORD_DAY_LIMIT_ERROR = 20013 // 输入次数过多，请明天再试
    const val ERR_UN_CHECK_PASSWORD_ERROR = 20014 // 未校验密码，无法更改密码
    const val ERR_UN_CHECK_PHONE_CODE_ERROR = 20015 // 未校验手机验证码，无法重置密码
    const val ERR_PHONE_IS_USE_ERROR = 20016 // 手机号已被注册
    const val ERR_PHONE_ERROR = 20017 // 手机号格式错误

    /**
     * Any code outside the listed constants, such as 0 or 20018, falls through to the generic
     * operate_error resource.
     */
    fun getMessage(errorCode: Int): String {
        return when (errorCode) {
            ERR_ADD_USER -> "添加用户失败，请重试"
            ERR_REFRESH_TOKEN_IN_VAIN -> "refreshToken 无效"
            // Both user-lookup failures share one message, so getMessage(20003) and
            // getMessage(20006) each return the prompt to register an account.
            ERR_NOT_FOUND_PHONE_USER, ERR_NOT_FOUND_OPEN_ID_USER -> "账号不存在，请注册账号"
            // This case, the wrong verification code and the already-registered phone take their
            // text from string resources instead of inline literals.
            ERR_LOGIN_ERROR -> StringUtil.getString(R.string.txt_incorrect_account_or_password)
            ERR_ACCESS_TOKEN_IN_VAIN -> "accessToken 无效"
            ERR_DOUBLE_CHECK_CAPTCHA_ERROR -> "行为验证码校验不通过"
            ERR_SEND_PHONE_CODE_DAY_LIMIT -> "当天获取验证码已超过 5 次，请明天再试"
            ERR_SEND_PHONE_CODE_LIMIT -> "两次获取验证码的时间必须大于 1 分钟"
            ERR_SEND_PHONE_CODE_ERROR -> "发送短信失败，请重试"
            ERR_CHECK_PHONE_CODE_ERROR -> StringUtil.getString(R.string.txt_verification_code_error)
            ERR_PASSWORD_ERROR -> "密码错误，请重新输入"
            ERR_PASSWORD_DAY_LIMIT_ERROR -> "输入次数过多，请明天再试"
            ERR_UN_CHECK_PASSWORD_ERROR -> "未校验密码，无法更改密码"
            ERR_UN_CHECK_PHONE_CODE_ERROR -> "未校验手机验证码，无法重置密码"
            ERR_PHONE_IS_USE_ERROR -> StringUtil.getString(R.string.txt_phone_registered)
            ERR_PHONE_ERROR -> "手机号格式错误"
            else -> StringUtil.getString(R.string.operate_error)
        }
    }
}
