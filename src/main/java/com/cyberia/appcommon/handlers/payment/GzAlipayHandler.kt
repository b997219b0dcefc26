/*
 * Runs an Alipay payment for a web page call and reports the outcome through the given callback.
 * handle reads orderString, runs the blocking payV2 on a new thread, and posts the result map in a
 * Message to a Handler created on the calling thread. The Handler's callback turns resultStatus
 * into an error string or null, plus a JSON result.
 */
package com.cyberia.appcommon.handlers.payment

import android.app.Activity
import android.os.Handler
import android.os.Message
import android.webkit.WebView

import com.alipay.sdk.app.PayTask
import com.cyberia.appcommon.handlers.GzNativeHandler

import org.json.JSONException
import org.json.JSONObject

class GzAlipayHandler : GzNativeHandler {
    private val aliPayKey = 99999

    override fun handle(view: WebView, name: String, callback: (String?, JSONObject?) -> Unit, param: JSONObject?) {
        if (param == null) {
            throw NullPointerException()
        }
        if (!param.has("orderString")) {
            callback("orderString is empty", null)
            return
        }
        val orderString = param.getString("orderString")

        val aliPayHandler = replyHandler@ { msg: Message ->
            if (msg.what == aliPayKey) {
                val payResult = msg.obj as Map<*, *>
                if (!payResult.containsKey("resultStatus")) {
                    callback("alipay result invalid", null)
                    return@replyHandler false
                }

                val result = JSONObject()
                try {
                    result.put("result", payResult.get("resultStatus"))
                    // Only the string "9000" gives a null error; any other status gives "alipay
                    // result fail", and either way the status is returned under "result".
                    callback(
                        if ("9000" == payResult.get("resultStatus")) null else "alipay result fail",
                        result
                    )
                } catch (e: JSONException) {
                    // If building the result fails, the callback is not called.
                    e.printStackTrace()
                }
            }
            return@replyHandler false
        }

        // Handler(Callback) uses the calling thread's Looper, so handle must run on a thread that
        // has one.
        val handler = Handler(aliPayHandler)
        // payV2 blocks, so it runs off the calling thread and reports back through the handler
        Thread {
            val activity = view.context as Activity
            val alipay = PayTask(activity)

            val payRet = Message()
            payRet.what = aliPayKey
            payRet.obj = alipay.payV2(orderString, true)
            handler.sendMessage(payRet)
        }.start()
    }

    override fun getNames(): Array<String> {
        return arrayOf("aliPay")
    }
}
