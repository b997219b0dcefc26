package com.cyberia.appcommon.handlers.thirdpartyLogin

/**
 * WeChat's answer to a login request; code, lang, state and country come with a successful one.
 */
class GzWechatLoginEvent(
        val resultCode: Int,
        val code: String?,
        val lang: String?,
        val state: String?,
        val country: String?)
