package com.cyberia.xl.wxapi

/**
 * WeChat's answer to a payment request (BaseResp.ErrCode).
 */
class GzWechatPayEvent(val errorCode: Int)
