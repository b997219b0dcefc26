/*
 * Implements the WeChat SDK event-handler interface on top of the shared base activity.
 */
package com.cyberia.b2c.wxapi

import com.cyberia.xl.wxapi.GzWXPayEntryBaseActivity
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity : GzWXPayEntryBaseActivity(), IWXAPIEventHandler {
    override fun provideAppKey(): String {
        // The same string is passed to the WeChat Pay handler in MainActivity.
        return "YOUR_WECHAT_APP_ID"
    }
}
