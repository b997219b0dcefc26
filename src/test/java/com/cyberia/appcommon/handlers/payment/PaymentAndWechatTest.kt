/*
 * Tests the aliPay, wechatPay, wechatShare and wechatLogin bridge requests of MainActivity. With
 * no WeChat app on the machine, the WeChat jobs answer "not installed". To reach further,
 * withWechatApp sets a proxy IWXAPI into a handler's wxApi field, and the proxy records each
 * request it is sent in `sent`. WeChat's answers are fed through WXPayEntryActivity.onResp, and
 * the page's replies are read as evaluated scripts parsed by Shop.reply. Sticky EventBus events
 * are cleared for each test instance.
 */
package com.cyberia.appcommon.handlers.payment

import com.cyberia.appcommon.handlers.GzNativeHandler
import com.cyberia.appcommon.handlers.share.GzWechatShareHandler
import com.cyberia.appcommon.handlers.thirdpartyLogin.GzWechatLoginHandler
import com.cyberia.b2c.Shop
import com.cyberia.b2c.Shop.control
import com.cyberia.b2c.Shop.evaluated
import com.cyberia.b2c.Shop.handlers
import com.cyberia.b2c.Shop.post
import com.cyberia.b2c.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PaymentAndWechatTest {
    private val activity = Shop.start()
    /**
     * Every BaseReq passed to sendReq, in order. Tests check sent.last() right after posting.
     */
    private val sent = mutableListOf<BaseReq>()

    /** Stands in for the WeChat app, which this machine lacks: the SDK's API as it is with the app there. */
    private val wechatApp = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
        when (method.name) {
            "isWXAppInstalled" -> true
            "sendReq" -> sent.add(args[0] as BaseReq)
            else -> null
        }
    } as IWXAPI

    /**
     * The handler must have a field named wxApi. It is set before registering so that the
     * registered handler already talks to the proxy.
     */
    private fun <T : GzNativeHandler> withWechatApp(handler: T) = handler.also {
        ReflectionHelpers.setField(it, "wxApi", wechatApp)
        activity.control.registerHandler(it)
    }

    init {
        // The default EventBus outlives a single test, so sticky events left by earlier tests are
        // removed before this one posts anything.
        EventBus.getDefault().removeAllStickyEvents()
    }

    private fun replies() = activity.webView!!.evaluated().map(Shop::reply)

    /**
     * single() also asserts that the request was answered at once, exactly once.
     */
    private fun ask(json: String) = activity.post(json).map(Shop::reply).single()

    /** WeChat's reply, as the SDK hands it to the entry activity; given twice, it tests that only one answer goes out. */
    private fun wechatReplies(resp: BaseResp, times: Int = 1) = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
            .also { entry -> repeat(times) { entry.onResp(resp) } }

    @Test
    fun aliPayFailsHereOffTheMainThreadAndNeedsAnOrder() {
        assertEquals("orderString is empty", ask("""{"name":"aliPay","callbackId":1,"param":{}}""").getString(1))
        // Posted straight to the control because the answer arrives later, off the main thread. Up
        // to 100 polls, 100 ms apart, each running the looper, wait for it.
        activity.control.postMessage("""{"name":"aliPay","callbackId":2,"param":{"orderString":"app_id=1&biz_content=x"}}""")
        var answers = listOf<JSONArray>()
        repeat(100) { if (answers.isEmpty()) Thread.sleep(100).also { answers = replies() } }
        assertEquals("alipay result fail", answers.single().getString(1))
        assertNotEquals("9000", answers.single().getJSONObject(2).getString("result"))
    }

    @Test
    fun wechatJobsAnswerNotInstalledHere() {
        activity.control.registerHandler(GzWechatShareHandler("wx_app"))
        activity.control.registerHandler(GzWechatLoginHandler("wx_app"))
        for (name in listOf("wechatPay", "wechatShare", "wechatLogin")) {
            val reply = ask("""{"name":"$name","callbackId":3,"param":{"text":"好物"}}""")
            // With the share and login handlers registered and no proxy set, each of the three
            // jobs answers this error with resultCode -100.
            assertEquals("wechat is not installed" to -100, reply.getString(1) to reply.getJSONObject(2).getInt("resultCode"))
        }
    }

    @Test
    fun payWaitsForWechatRefusesASecondRequestAndAnswersItsReply() {
        ask("""{"name":"wechatPay","callbackId":3}""") // MainActivity's handler meets the SDK, and listens for replies
        withWechatApp(activity.handlers["wechatPay"]!!)
        val order = """{"appid":"wx_app","partnerid":"1","prepayid":"p1","package":"Sign=WXPay","noncestr":"n","timestamp":"1","sign":"s"}"""
        // No script comes back: the pay request waits for WeChat, having sent a PayReq with prepay
        // id p1.
        assertEquals(listOf<String>(), activity.post("""{"name":"wechatPay","callbackId":4,"param":$order}"""))
        assertEquals("p1", (sent.last() as PayReq).prepayId)
        assertEquals("there is a wechat request waiting for user operation",
                ask("""{"name":"wechatPay","callbackId":5,"param":$order}""").getString(1))
        // A user-cancel answer reaches callback 4 as "wechat pay fail" with result -2, and the
        // entry activity finishes.
        val entry = wechatReplies(PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        val reply = replies().single()
        assertEquals(listOf(4, "wechat pay fail", -2), listOf(reply.getInt(0), reply.getString(1), reply.getJSONObject(2).getInt("result")))
        assertTrue(entry.isFinishing)
    }

    @Test
    fun shareSendsTheUrlBeforeTheTextAndHearsTheReplyOnce() {
        withWechatApp(GzWechatShareHandler("wx_app"))
        // A url of only a space counts as empty content.
        assertEquals("share content is empty", ask("""{"name":"wechatShare","callbackId":6,"param":{"url":" "}}""").getString(1))
        activity.post("""{"name":"wechatShare","callbackId":7,"param":{"url":"https://app.shop.example/i/1","text":"好物"}}""")
        assertTrue((sent.last() as SendMessageToWX.Req).message.mediaObject is WXWebpageObject)
        // The failed send is reported twice, yet only one reply for callback 7 goes out.
        wechatReplies(SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_SENT_FAILED }, times = 2)
        val reply = replies().single()
        assertEquals(7 to "share error", reply.getInt(0) to reply.getString(1))
    }

    @Test
    fun loginAnswersTheCodeOrWhyNotOnce() {
        withWechatApp(GzWechatLoginHandler("wx_app"))
        // Each code gets a fresh request with state s1 and a reply given twice, so each must still
        // produce one answer.
        val codes = listOf(BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_COMM)
        val answers = codes.map { code ->
            activity.post("""{"name":"wechatLogin","callbackId":8,"param":{"state":"s1"}}""")
            assertEquals("s1", (sent.last() as SendAuth.Req).state)
            wechatReplies(SendAuth.Resp().apply { errCode = code; this.code = "c1"; lang = "zh_CN"; state = "s1"; country = "CN" }, times = 2)
            replies().single()
        }
        // On success the result object holds code, lang, state and country, in that order, and the
        // error is null.
        assertEquals("""{"code":"c1","lang":"zh_CN","state":"s1","country":"CN"}""", answers[0].getJSONObject(2).toString())
        assertEquals(listOf(null, "user cancel", "user denied", "login error"),
                answers.map { if (it.isNull(1)) null else it.getString(1) })
    }
}
