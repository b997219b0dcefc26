/*
 * Hosts a web app in a WebView and bridges it to native code. At construction it shows a pager of
 * intro images or asks the delegate to remove the intro view, posts the first load, configures the
 * WebView and exposes this object to page scripts as __gzAndroid. Pages send JSON through
 * postMessage, which is dispatched by name to registered GzNativeHandler objects, and their
 * results go back through nativeCall. Calls made through callFunction are queued until the page
 * sends "__appInit", which sets the shared inited flag and replays the queue. Every page start or
 * main-page load error clears that flag again.
 */
package com.cyberia.appcommon

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.SensorManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast

import com.cyberia.appcommon.handlers.GzNativeHandler
import com.cyberia.appcommon.handlers.nativeService.GzPhotoSelectionHandler
import com.cyberia.appcommon.handlers.nativeService.GzReachability
import com.squareup.seismic.ShakeDetector

import org.json.JSONObject

class GzWebViewControl(
        private val context: Context,
        val webView: WebView,
        var delegate: GzWebViewControlDelegate) {

    /**
     * Preferences file and key for the flag that marks the guide as finished; only the last
     * image's click listener writes it.
     */
    private val gzSettingKey = "com.cyberia.appcommon.gzsettings"
    private val gzSettingSkipGuideKey = "skipGuide"

    private var loadingHandler: Handler? = null

    private var reachability: GzReachability
    private var handlers: MutableMap<String, GzNativeHandler>

    /**
     * Time in ms of the last back press that showed the exit prompt. It starts at construction, so
     * a back press within 3 seconds of creation exits at once.
     */
    var lastExit = 0L

    /**
     * Calls requested before the page sent __appInit, kept in request order; onAppInit swaps in a
     * fresh list instead of clearing this one.
     */
    private var calls: MutableList<WebViewFunctionCall>

    init {
        // The guide is skipped when the flag is set or the delegate returns null or an empty
        // array.
        val shouldSkipGuide = context.getSharedPreferences(gzSettingKey, Context.MODE_PRIVATE)
                .getBoolean(gzSettingSkipGuideKey, false)

        val imagesId = delegate.queryIntroImages()

        if (shouldSkipGuide || imagesId == null || imagesId.isEmpty()) {
            delegate.removeView()
        } else {
            val viewPager = ViewPager(context)
            viewPager.layoutParams = ViewGroup
                    .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)
            // Builds one ImageView per resource id. The close listener is attached by comparing
            // ids with the last id, so an earlier copy of that same id also closes the guide.
            val listImg = imagesId.map {
                ImageView(context).apply {
                    setImageResource(it)
                    layoutParams = ViewGroup
                            .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT)
                    scaleType = ImageView.ScaleType.FIT_XY
                    // 最后一张引导图点击后关闭引导页
                    if (it == imagesId.last()) {
                        this.setOnClickListener(View.OnClickListener {
                            // The flag is saved before the pager is hidden, so the next
                            // construction goes straight to removeView.
                            context.getSharedPreferences(gzSettingKey, Context.MODE_PRIVATE).edit()
                                    .putBoolean(gzSettingSkipGuideKey, true).apply()
                            viewPager.visibility = View.GONE
                            delegate.removeView()
                        })
                    }
                }
            }

            // The adapter reuses the prebuilt ImageViews. instantiateItem attaches the view and
            // returns it as the page key, so isViewFromObject is an identity check and destroyItem
            // only detaches the view.
            viewPager.adapter = object : PagerAdapter() {
                override fun getCount(): Int = listImg.size

                override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    container.addView(listImg[position])
                    return listImg[position]
                }

                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                    container.removeView(obj as View)
                }
            }
            delegate.putIntroView(viewPager)
        }

        loadingHandler = Handler(context.mainLooper)
        // Posted, so the first load starts once the activity has set the control up.
        loadingHandler?.post { delegate.startLoad() }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Mixed content mode exists only from Lollipop on, hence the SDK check.
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        }

        webView.webViewClient = GzWebClient()
        webView.webChromeClient = GzWebChromeClient()

        // On API 17 and later, page scripts can reach only the @JavascriptInterface methods, which
        // here means postMessage.
        webView.addJavascriptInterface(this, "__gzAndroid")
        // Returning false leaves every touch to the WebView's own handling.
        webView.setOnTouchListener { _, _ -> false }

        // Only loss of connection is acted on: true is ignored and false calls networkDisabled.
        reachability = GzReachability(object : GzReachability.Delegate {
            override val view: View
                get() = webView

            override fun isConnected(value: Boolean) {
                if (!value) {
                    delegate.networkDisabled()
                }
            }
        })

        handlers = mutableMapOf()

        // Registered first so "__appInit" always has a handler; a later handler that claims the
        // same name replaces it.
        registerHandler(GzAppLifeCycleHandler())

        lastExit = System.currentTimeMillis()

        // 赋值
        calls = mutableListOf()
    }

    var shakeDetector: ShakeDetector? = null

    /**
     * Any previous detector is stopped first, so only one listens at a time. A shake opens a
     * dialog of the map's keys, and choosing one loads that key's URL.
     */
    fun enableShakeDebug(sites: Map<String, String>) {
        shakeDetector?.let {
            it.stop()
            shakeDetector = null
        }
        val keys = sites.keys.toTypedArray()
        shakeDetector = ShakeDetector(object: ShakeDetector.Listener {
            override fun hearShake() {
                AlertDialog.Builder(webView.context)
                        .setTitle("切换环境")
                        .setItems(keys, { _, index ->
                            sites[keys[index]]?.let {
                                webView.loadUrl(it)
                            }
                        })
                        .create()
                        .show()
            }
        })
        shakeDetector?.start(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    }

    private fun onLoadStart() {
        // A new page has not sent __appInit yet, so later callFunction calls are queued instead of
        // run.
        inited = false
    }

    private fun onLoadError() {
        inited = false
        delegate.loadingFail()
    }

    /**
     * Expects JSON such as {"name":"x","callbackId":3,"param":{}}. callbackId is read only after
     * the name is found, so a parse error or a missing name is reported with a null id. The
     * handler's callback carries the id on to nativeCall.
     */
    @JavascriptInterface
    fun postMessage(json: String) {
        var callbackId: Int? = null
        try {
            val obj = JSONObject(json)
            val name = obj.getString("name")
            if (handlers.containsKey(name)) {
                if (obj.has("callbackId")) callbackId = obj.optInt("callbackId")
                handlers[name]!!.handle(
                        view = webView,
                        name = name,
                        callback = {
                            e: String?, d: JSONObject? ->
                                nativeCall(callbackId, e, d)
                        },
                        param = obj.optJSONObject("param"))
            } else {
                nativeCall(null, "native service: $name is not registered", null)
            }
        } catch (e: Exception) {
            nativeCall(callbackId, e.localizedMessage, null)
        }
    }

    fun nativeCall(callbackId: Int?, error: String?, param: JSONObject?) {
        // A reply is sent only when there is no error or there is an id to attach the error to.
        // For example, (3, null, {"a":1}) becomes gzNative.__nativeCall(3,null,{"a":1}). The error
        // text is JSON-quoted so it stays one string literal. Posting moves the call from the
        // bridge thread to the UI thread.
        if (error == null || callbackId != null) {
            webView.post {
                webView.evaluateJavascript(
                        "gzNative.__nativeCall($callbackId,${if (error == null) "null" else JSONObject.quote(error)},${param ?: "null"})",
                        ValueCallback<String> { }
                )
            }
        }
    }

    fun fireEvent(name: String, json: JSONObject?) {
        // Runs without posting, so callers must already be on the UI thread.
        webView.evaluateJavascript("gzNative.__fireEvent(${JSONObject.quote(name)},${json ?: "null"})", ValueCallback<String> { })
    }

    fun delegateBackButton(exitApplication: () -> Unit) {
        // If the page has no window.__androidBack, the script yields null; otherwise it yields the
        // hook's return value. A result of "null" or "true" starts the exit logic, and anything
        // else such as "false" means the page handled the press. A press at t shows the prompt, a
        // second press within 3000 ms exits, and a press at t+3500 prompts again and resets the
        // timer.
        webView.evaluateJavascript("window.__androidBack ? window.__androidBack() : null" ,
                object : ValueCallback<String> {
                    override fun onReceiveValue(result: String?) {
                        if (arrayOf("null" ,"true").contains(result)) {
                            if (System.currentTimeMillis() - lastExit > 3000) {
                                lastExit = System.currentTimeMillis()
                                Toast.makeText(webView.context,
                                        R.string.prompt_text_before_exit, Toast.LENGTH_SHORT).show()
                            } else {
                                exitApplication()
                            }
                        }
                    }
                })
    }

    fun registerHandler(handler: GzNativeHandler) {
        // Each name maps to one handler; registering a name again overwrites the earlier entry.
        handler.getNames().forEach {
            handlers[it] = handler
        }
    }

    /**
     * Answers __appInit by marking the page ready; it never calls the callback, so no reply goes
     * to the page.
     */
    inner private class GzAppLifeCycleHandler : GzNativeHandler {

        override fun getNames(): Array<String> = arrayOf("__appInit")

        override fun handle(view: WebView, name: String,
                            callback: (String?, JSONObject?) -> Unit, param: JSONObject?) {
            onAppInit()
        }
    }

    var inited = false

    /**
     * For example, name "onPush" with param1 {"id":1} builds "(function(){ window.onPush &&
     * window.onPush( {"id":1} , null , null ); })()", and the guard makes a missing function a
     * no-op. The name is inserted without quoting. Both this and onAppInit lock the same object,
     * so a concurrent call is either queued before the replay or run directly.
     */
    @Synchronized
    fun callFunction(name: String, param1: JSONObject? = null,
                     param2: JSONObject? = null, param3: JSONObject? = null) {
        if (inited) {
            val toJson = { json: JSONObject? -> json?.toString() ?: "null" }
            val script = "(function(){ window." + name +
                    " && window." + name + "( " + toJson(param1) +
                    " , " + toJson(param2) + " , " + toJson(param3) + " ); })()"
            webView.post {
                webView.evaluateJavascript(script, ValueCallback<String> { })
            }
        } else {
            // 页面初始化前的调用先缓存，初始化后再执行
            calls.add(WebViewFunctionCall(name, param1, param2, param3))
        }
    }

    @Synchronized
    private fun onAppInit() {
        inited = true
        delegate.loadingSuccess()
        if (calls.isNotEmpty()) {
            // The queue is swapped out before replay. Since inited is already true, each replayed
            // call posts straight away in its original order and is not queued again.
            val oldCalls = calls
            calls = mutableListOf()
            oldCalls.forEach { call ->
                callFunction(
                        name = call.name,
                        param1 = call.param1,
                        param2 = call.param2,
                        param3 = call.param3
                )
            }
        }
    }

    /**
     * One queued callFunction request with its up to three arguments.
     */
    private class WebViewFunctionCall(
            val name: String,
            val param1: JSONObject?,
            val param2: JSONObject?,
            val param3: JSONObject?
    )

    inner class GzWebClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val uri = Uri.parse(url)
            // For tel, sms, smsto, mms and mmsto links an ACTION_VIEW intent hands the URL to
            // another app, and returning true keeps the WebView from loading it. Every other URL
            // takes the default path.
            return if (arrayOf("tel", "sms", "smsto", "mms", "mmsto").contains(uri.scheme)) {
                Intent().apply {
                    action = Intent.ACTION_VIEW
                    data = Uri.parse(url)
                }.let {
                    view.context.startActivity(it)
                }
                true
            } else {
                super.shouldOverrideUrlLoading(view, url)
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            onLoadStart()
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)

            // Only an error on the current page's URL counts as a load failure; subresource errors
            // are ignored.
            if (failingUrl.toString() == view?.url) {
                onLoadError()
            }
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // Cancelling refuses the connection, so a page with a certificate error does not load.
            handler?.cancel()
        }
    }

    inner class GzWebChromeClient : WebChromeClient() {

        private val FileChooserResultCode = 177
        private val CameraCaptureResultCode = 178
        /**
         * callback serves openFileChooser and arrayCallback serves onShowFileChooser; at most one
         * of them is normally pending.
         */
        private var callback: ValueCallback<Uri>? = null
        private var arrayCallback: ValueCallback<Array<Uri>>? = null
        private var capturePath: Uri? = null

        override fun openFileChooser(uploadFile: ValueCallback<Uri>,
                            acceptType: String, capture: String) {
            callback = uploadFile
            openPhotoHandleActivity()
        }

        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                                       fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
            arrayCallback = filePathCallback
            openPhotoHandleActivity()
            // Returning true tells the WebView that filePathCallback will be answered; doCallback
            // does so on every path.
            return true
        }

        private fun openPhotoHandleActivity() {
            // Uses the first registered GzPhotoSelectionHandler, under its first name and with
            // uriOnly set. The request succeeds only when there is no error and the result has a
            // string "uri"; any other result answers null so the page's file input is released.
            val photoSelectHandler = handlers.values.firstOrNull { it is GzPhotoSelectionHandler }
            if (photoSelectHandler == null) {
                Toast.makeText(context, "拍照相册服务未注册", Toast.LENGTH_SHORT).show()
                doCallback(null)
            } else {
                photoSelectHandler.handle(
                    view = webView,
                    name = photoSelectHandler.getNames().first(),
                    callback = { error, p ->
                        val uri = p?.opt("uri") as? String
                        if (error == null && uri != null) {
                            arrayOf(Uri.parse(uri)).let {
                                doCallback(it)
                            }
                        }
                        else {
                            doCallback(null)
                        }
                    },
                    param = JSONObject(mapOf("uriOnly" to true))
                )
            }
        }

        fun doCallback(uris: Array<Uri>?) {
            // Answers whichever callback is pending and then clears both, so a later result cannot
            // reach a finished request. The single-Uri callback gets only the first Uri.
            callback?.onReceiveValue(uris?.first())
            callback = null
            arrayCallback?.onReceiveValue(uris)
            arrayCallback = null
            capturePath = null
        }
    }

    /**
     * Host-side hooks: the load lifecycle, network loss, and placing or removing the intro view.
     */
    interface GzWebViewControlDelegate {

        fun startLoad()

        fun loadingFail()

        fun loadingSuccess()

        fun showLoading()

        fun removeView()

        fun networkDisabled()

        fun putIntroView(coverView: View?)

        fun queryIntroImages(): Array<Int>?

    }
}
