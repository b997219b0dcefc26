/*
 * Bridges a WebView "wechatLogin" call to WeChat authorization. handle stores the caller's
 * callback, creates and registers the WeChat API with appKey on first use, and sends a SendAuth
 * request. The answer does not come back through handle. It arrives later as a GzWechatLoginEvent
 * on the EventBus, and onReceivedLoginEvent turns it into a JSON result for the stored callback.
 * The handler registers with EventBus when it is constructed, so it must exist before the event is
 * posted.
 */
package com.cyberia.appcommon.handlers.thirdpartyLogin

import android.webkit.WebView

import com.cyberia.appcommon.handlers.CallbackFun
import com.cyberia.appcommon.handlers.GzNativeHandler
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class GzWechatLoginHandler(val appKey: String) : GzNativeHandler {
    private var callback: CallbackFun? = null
    private var wxApi: IWXAPI? = null

    init {
        EventBus.getDefault().register(this)
    }

    override fun handle(view: WebView, name: String, callback: CallbackFun, param: JSONObject?) {
        // Only one pending callback is kept. A second call before the event arrives replaces the
        // first, and the first then never gets an answer.
        this.callback = callback
        if (this.wxApi == null) {
            this.wxApi = WXAPIFactory.createWXAPI(view.context, null)
            wxApi!!.registerApp(this.appKey)
        }

        if (wxApi!!.isWXAppInstalled) {
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            // The default state is used only when param is null, because optString returns an
            // empty string for a missing key.
            req.state = param?.optString("state") ?: "gznb.wechat.login"
            wxApi!!.sendReq(req)
        } else {
            // Fails at once with resultCode -100, since no login event will follow.
            callback("wechat is not installed", JSONObject(mapOf(Pair("resultCode", -100))))
        }
    }

    override fun getNames(): Array<String> {
        return arrayOf("wechatLogin")
    }

    /**
     * MAIN delivers the event on the UI thread, whatever thread posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedLoginEvent(event: GzWechatLoginEvent) {
        if (this.callback != null) {
            val result: JSONObject
            when (event.resultCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    this.callback?.let {
                        result = JSONObject(
                            mapOf(
                                Pair("code", event.code),
                                Pair("lang", event.lang),
                                Pair("state", event.state),
                                Pair(
                                    "country", event.country
                                )
                            )
                        )
                        it(null, result)
                    }
                }
                else -> {
                    this.callback?.let {
                        result = JSONObject(
                            mapOf(
                                Pair("resultCode", event.resultCode)
                            )
                        )
                        val msg = when (event.resultCode) {
                            BaseResp.ErrCode.ERR_USER_CANCEL -> "user cancel"
                            BaseResp.ErrCode.ERR_AUTH_DENIED -> "user denied"
                            else -> "login error"
                        }
                        it(msg, result)
                    }
                }
            }
            // Cleared so that each request is answered once and later events with no pending
            // request are dropped.
            this.callback = null
        }
    }
}
