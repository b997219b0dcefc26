/*
 * Hosts a web page in a WebView behind a cover image and a loading overlay, and leaves the images,
 * page URL, debug options and native services to subclasses. onCreate binds the layout views and
 * then builds a GzWebViewControl whose delegate callbacks drive the overlay. startLoad shows the
 * loading text and loads the URL, and loadingSuccess fades the cover out. A failure or a disabled
 * network shows the fail text through forceShowErrorMessage. Lifecycle, activity-result and
 * permission callbacks go to shared delegate functions, and the back button goes to the control
 * first.
 */
package com.cyberia.appcommon.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.cyberia.appcommon.GzWebViewControl
import com.cyberia.appcommon.R
import com.cyberia.appcommon.delegateOnActivityResult
import com.cyberia.appcommon.delegateOnDestroy
import com.cyberia.appcommon.delegateOnPause
import com.cyberia.appcommon.delegateOnRequestPermissionsResult
import com.cyberia.appcommon.delegateOnResume
import com.cyberia.appcommon.removeFromParent
import com.cyberia.appcommon.replaceWith

abstract class GzWebViewActivity : AppCompatActivity() {

    /**
     * Created in onCreate and used again later for back-button handling.
     */
    private var webViewControl: GzWebViewControl? = null

    private var coverImage: ImageView? = null
    /**
     * Readable from outside but set only here; it is null until onCreate runs.
     */
    var webView: WebView? = null
        private set
    private var loadingInfo: View? = null
    private var loadingCover: View? = null
    private var loadingLabel: TextView? = null


    /**
     * Called again each time an image is needed, so a subclass may return different data between
     * calls.
     */
    protected abstract fun provideCoverImagesData(): GzCoverImagesData?
    protected abstract fun registerNativeServices(webViewControl: GzWebViewControl?)
    /**
     * A non-null map turns on shake debugging with these options, and null leaves it off.
     */
    protected abstract fun provideDebugOptions(): Map<String, String>?
    protected abstract fun provideWebSiteUrl(): String?


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gz_webview)


        // The cover is set at once so it shows before any page content.
        coverImage = findViewById(R.id.cover_image)
        setCoverImage(provideCoverImagesData()?.coverImage)


        loadingInfo = findViewById<View>(R.id.loading_waiting_info)
        loadingCover = findViewById<View>(R.id.cover_view)
        loadingLabel = findViewById<TextView>(R.id.label)


        webView = findViewById<WebView>(R.id.activity_main_webview)

        // Holds the intro view given to putIntroView so that removeView can detach it later. The
        // delegate closure captures it.
        var introView: View? = null

        // delegate the web view control
        webViewControl = GzWebViewControl(
                context = this,
                webView = webView!!,
                delegate = object : GzWebViewControl.GzWebViewControlDelegate {


                    override fun queryIntroImages(): Array<Int>? = provideCoverImagesData()?.introImages

                    override fun putIntroView(coverView: View?) {
                        coverView?.let {
                            introView = it

                            // The layout placeholder is swapped for the intro view, so the intro
                            // view takes its place in the hierarchy.
                            findViewById<View>(R.id.guide_view_placeholder)?.replaceWith(it)
                        }
                    }


                    // Only the most recent intro view is removed; if none was given, this does
                    // nothing.
                    override fun removeView() {
                        introView?.also {
                            it.removeFromParent()
                        }
                    }


                    override fun showLoading() {
                        loadingInfo?.animate()!!.alpha(1f)
                    }

                    override fun loadingSuccess() {

                        // Fading the cover to transparent reveals the loaded page beneath it.
                        loadingCover?.animate()!!.alpha(0f)
                    }

                    override fun loadingFail() {
                        forceShowErrorMessage( getString( R.string.launcher_screen_loading_fail) )
                    }

                    override fun startLoad() {
                        // This reuses the error path to raise the overlay with the loading text.
                        // That path may switch to the load-fail image, so the normal cover is
                        // restored next.
                        forceShowErrorMessage( getString( R.string.launcher_screen_loading) )

                        setCoverImage(provideCoverImagesData()?.coverImage)

                        // The URL comes from the subclass each time, so a reload picks up its
                        // current value.
                        webView!!.loadUrl(provideWebSiteUrl()!!)
                    }


                    override fun networkDisabled() {
                        forceShowErrorMessage( getString( R.string.launcher_screen_loading_fail) )
                    }

                })



        webView!!.requestFocus(View.FOCUS_DOWN)


        provideDebugOptions()?.also {
            webViewControl?.enableShakeDebug(it)
        }

        // Registration comes last, after the control and the debug options are set up.
        this.registerNativeServices(this.webViewControl)
    }

    /**
     * If either the view or the resource is null, the current image is left unchanged.
     */
    private fun setCoverImage(coverImageResource: Int?) {
        if (coverImage != null && coverImageResource != null)
            coverImage?.setImageResource(coverImageResource)
    }


    override fun onPause() {
        super.onPause()
        delegateOnPause()
    }

    override fun onResume() {
        super.onResume()
        delegateOnResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegateOnDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        delegateOnActivityResult(
                requestCode = requestCode,
                resultCode = resultCode,
                data = data
        )
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        delegateOnRequestPermissionsResult(
                requestCode = requestCode,
                permissions = permissions,
                grantResults = grantResults
        )
    }


    override fun onBackPressed() {
        // The default back behaviour is passed to the control as a lambda, and the control decides
        // whether to invoke it.
        webViewControl?.delegateBackButton {
            super.onBackPressed()
        }

    }

    /**
     * Image choice: loadFailImage if present, otherwise coverImage. For example, data with
     * loadFailImage null falls back to the cover. The cover animates in, but the info view becomes
     * visible at once.
     */
    fun forceShowErrorMessage(msg: String) {
        setCoverImage(provideCoverImagesData()?.loadFailImage ?: provideCoverImagesData()?.coverImage)
        loadingCover?.animate()!!.alpha(1f)
        loadingInfo?.alpha = 1f
        loadingLabel?.text = msg
    }

}
