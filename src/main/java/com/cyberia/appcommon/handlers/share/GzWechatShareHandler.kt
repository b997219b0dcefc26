/*
 * Shares a link or text to WeChat from a web page call and answers the caller when a share result
 * event arrives. Each instance subscribes to EventBus on construction. handle creates the WeChat
 * API on first use, builds a media message from param, stores the callback and sends the request;
 * onReceivedShareEvent answers that stored callback once and clears it. A new share sent before
 * the result replaces the stored callback, so only the latest caller gets an answer.
 */
package com.cyberia.appcommon.handlers.share

import android.util.Base64
import android.webkit.WebView

import com.cyberia.appcommon.handlers.GzNativeHandler
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class GzWechatShareHandler(val appKey: String) : GzNativeHandler {
    private var wxApi: IWXAPI? = null
    private var callback: ((String?, JSONObject?) -> Unit)? = null

    init {
        EventBus.getDefault().register(this)
    }
    override fun handle(
        view: WebView,
        name: String,
        callback: (String?, JSONObject?) -> Unit,
        param: JSONObject?
    ) {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(view.context, null)
            wxApi!!.registerApp(appKey)
        }

        if (wxApi!!.isWXAppInstalled) {
            // A non-blank url wins over text: {"url":"", "text":"hi"} yields a text object, and
            // with neither the caller gets "share content is empty".
            val mediaObject: WXMediaMessage.IMediaObject? = run obj@{
                val text: String? = param?.optString("text")
                val url: String? = param?.optString("url")

                if (!url.isNullOrBlank())
                    return@obj WXWebpageObject(url)
                else if (!text.isNullOrBlank())
                    return@obj WXTextObject(text)
                return@obj null
            }

            if (mediaObject == null) {
                callback("share content is empty", null)
                return
            }

            val msg = WXMediaMessage().apply {
                this.mediaObject = mediaObject
                this.title = param?.optString("title")
                // The two-argument optString returns null for a missing description, so the text
                // is used instead.
                this.description = param?.optString("description", null)
                    ?: param?.optString("text")
                // The thumbnail is expected as Base64; an empty string leaves thumbData unset.
                param?.optString("thumbnail")?.let {
                    if (it.isNotEmpty())
                        this.thumbData = Base64.decode(it, Base64.DEFAULT)
                }
            }

            val req = SendMessageToWX.Req().apply {
                transaction = System.currentTimeMillis().toString()
                message = msg
                // Only toChat set to true sends to a chat session; a missing or false value shares
                // to the timeline.
                scene = if (param?.optBoolean("toChat") == true)
                    SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
            }
            this.callback = callback
            wxApi!!.sendReq(req)
        } else {
            callback("wechat is not installed", JSONObject(mapOf("resultCode" to -100)))
        }

    }
    override fun getNames(): Array<String> {
        return arrayOf("wechatShare")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedShareEvent(event: GzWechatShareEvent) {
        if (callback != null) {
            callback?.let { callback ->
                callback(
                    if (event.resultCode != BaseResp.ErrCode.ERR_OK) "share error" else null,
                    JSONObject(mapOf("resultCode" to event.resultCode))
                )
            }
            callback = null
        }
    }
}
