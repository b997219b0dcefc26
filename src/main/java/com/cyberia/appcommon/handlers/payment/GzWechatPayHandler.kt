/*
 * Starts a WeChat Pay request from a web page call and answers it when the payment result arrives
 * over EventBus. The first handle call creates and registers the WeChat API and subscribes this
 * object to EventBus. weChatCallback then holds the single pending caller until
 * onReceivedPaymentResult answers and clears it, so handle refuses a second payment while one is
 * waiting.
 */
package com.cyberia.appcommon.handlers.payment

import android.content.Context
import android.webkit.WebView

import com.cyberia.appcommon.handlers.GzNativeHandler
import com.cyberia.xl.wxapi.GzWechatPayEvent
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class GzWechatPayHandler(val appKey: String) : GzNativeHandler {
    private var wxApi: IWXAPI? = null
    var weChatCallback: ((String?, JSONObject?) -> Unit)? = null

    override fun handle(
        view: WebView,
        name: String,
        callback: (String?, JSONObject?) -> Unit,
        param: JSONObject?
    ) {
        val context: Context = view.context

        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context, null)
            wxApi!!.registerApp(appKey)

            EventBus.getDefault().register(this)
        }

        if (weChatCallback != null) {
            callback(
                "there is a wechat request waiting for user operation",
                null
            )
            return
        }

        // param must be non-null and hold all seven keys; getString throws on a missing one before
        // weChatCallback is set, so a bad request leaves no pending caller.
        if (wxApi!!.isWXAppInstalled) {
            val req = PayReq().apply {
                appId = param!!.getString("appid")
                partnerId = param.getString("partnerid")
                prepayId = param.getString("prepayid")
                packageValue = param.getString("package")
                nonceStr = param.getString("noncestr")
                timeStamp = param.getString("timestamp")
                sign = param.getString("sign")
            }
            weChatCallback = callback
            wxApi!!.sendReq(req)
        } else {
            callback("wechat is not installed", JSONObject(mapOf("resultCode" to -100)))
        }
    }
    override fun getNames(): Array<String> {
        return arrayOf("wechatPay")
    }

    /**
     * Because the subscription is sticky, a result posted before registration is still delivered;
     * if no callback is pending, the null check drops it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @Throws(JSONException::class)
    fun onReceivedPaymentResult(event: GzWechatPayEvent) {
        if (weChatCallback != null) {
            val resultCode = event.errorCode
            val jsonObject = JSONObject()
            jsonObject.put("result", resultCode)

            // ERR_OK gives a null error and any other code gives "wechat pay fail"; either way the
            // code is returned under "result".
            weChatCallback?.let { callback ->
                callback(
                    if (resultCode != BaseResp.ErrCode.ERR_OK) "wechat pay fail" else null,
                    jsonObject
                )
            }
            weChatCallback = null
        }
    }

    companion object {
        val wechatPayAction = "com.cyberia.com.wechatPay"
        val wechatPayResultKey = "com.cyberia.com.wechatPay.resultCode"
    }
}
