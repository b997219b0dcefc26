/*
 * Receives WeChat SDK callbacks. onCreate and onNewIntent pass the current intent to an API object
 * built from the subclass's app key, and the SDK then calls onReq or onResp. onResp turns pay,
 * login and share replies into EventBus events and finishes the activity whatever the reply type,
 * including null or an unknown one.
 */
package com.cyberia.xl.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.cyberia.appcommon.handlers.share.GzWechatShareEvent
import com.cyberia.appcommon.handlers.thirdpartyLogin.GzWechatLoginEvent
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.greenrobot.eventbus.EventBus

/**
 * The activity WeChat returns to: hands its intent to the SDK and posts the reply on EventBus for
 * the pay, login and share handlers, then finishes.
 */
abstract class GzWXPayEntryBaseActivity : Activity(), IWXAPIEventHandler {

    private var wxApi: IWXAPI? = null

    protected abstract fun provideAppKey(): String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once per activity instance; later intents reuse it.
        wxApi = WXAPIFactory.createWXAPI(this, provideAppKey())
        wxApi?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the intent just handed to the SDK.
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        when (resp?.type) {
            // Only the pay reply is sticky, so a subscriber that registers after this activity has
            // finished still gets it; login and share replies reach only current subscribers.
            ConstantsAPI.COMMAND_PAY_BY_WX -> EventBus.getDefault().postSticky(GzWechatPayEvent(resp.errCode))
            ConstantsAPI.COMMAND_SENDAUTH -> (resp as SendAuth.Resp).let {
                EventBus.getDefault().post(GzWechatLoginEvent(it.errCode, it.code, it.lang, it.state, it.country))
            }
            ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> EventBus.getDefault().post(GzWechatShareEvent(resp.errCode))
        }
        finish()
    }
}
