/*
 * Configures the app's main screen as a GzWebViewActivity by overriding its hooks.
 * registerNativeServices attaches payment, location, URL-opening, photo-selection, app-version and
 * analytics handlers to the given web-view control. The provide methods return the site URL, the
 * cover and guide image data, and a null debug option map.
 */
package com.cyberia.b2c

import android.os.Bundle

import com.cyberia.appcommon.GzWebViewControl
import com.cyberia.appcommon.activity.GzCoverImagesData
import com.cyberia.appcommon.activity.GzWebViewActivity
import com.cyberia.appcommon.handlers.nativeService.GzAppVersionHandler
import com.cyberia.appcommon.handlers.nativeService.GzGeolocationHandler
import com.cyberia.appcommon.handlers.nativeService.GzMultiplePhotoSelectionHandler
import com.cyberia.appcommon.handlers.nativeService.GzOpenUrlHandler
import com.cyberia.appcommon.handlers.nativeService.GzPhotoSelectionHandler
import com.cyberia.appcommon.handlers.payment.GzAlipayHandler
import com.cyberia.appcommon.handlers.payment.GzWechatPayHandler
import com.cyberia.appcommon.handlers.umeng.GzUmengAnalyzerHandler

class MainActivity : GzWebViewActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun registerNativeServices(webViewControl: GzWebViewControl?) {
        webViewControl?.registerHandler(GzWechatPayHandler("YOUR_WECHAT_APP_ID"))
        // The !! throws if the control is null, although the line above uses a safe call. After
        // it, Kotlin smart-casts the parameter to non-null, so the later calls need no safe call.
        webViewControl!!.registerHandler(GzAlipayHandler())
        webViewControl.registerHandler(GzGeolocationHandler())
        webViewControl.registerHandler(GzOpenUrlHandler())
        // Both photo handlers receive the same authority string.
        webViewControl.registerHandler(GzPhotoSelectionHandler("com.cyberia.b2c.provider"))
        webViewControl.registerHandler(GzMultiplePhotoSelectionHandler("com.cyberia.b2c.provider"))
        webViewControl.registerHandler(GzAppVersionHandler("1.1", 1))
        webViewControl.registerHandler(GzUmengAnalyzerHandler(this))
    }

    override fun provideDebugOptions(): Map<String, String>? {
        return null
    }

    override fun provideWebSiteUrl(): String? {
        return "https://app.shop.example"
    }

    override fun provideCoverImagesData(): GzCoverImagesData? {
        // The null middle argument sits between the cover drawable and the array of three guide
        // drawables.
        return GzCoverImagesData(R.drawable.cover,null,arrayOf(R.drawable.guide1,R.drawable.guide2,R.drawable.guide3))
    }
}
