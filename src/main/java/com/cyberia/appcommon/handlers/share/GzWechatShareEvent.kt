package com.cyberia.appcommon.handlers.share

/**
 * WeChat's answer to a share request.
 */
class GzWechatShareEvent(val resultCode: Int)
