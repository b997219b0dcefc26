/*
 * Opens a URL from the page. When exitApp is true it goes to whatever app handles ACTION_VIEW.
 * Otherwise it opens in GzExternalWebViewActivity, with the URL as the intent data.
 */
package com.cyberia.appcommon.handlers.nativeService

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.cyberia.appcommon.activity.GzExternalWebViewActivity
import com.cyberia.appcommon.handlers.GzNativeHandler
import org.json.JSONObject

class GzOpenUrlHandler : GzNativeHandler {
    override fun handle(view: WebView, name: String,
                        callback: (errorMessage: String?, params: JSONObject?) -> Unit,
                        param: JSONObject?) {

        // optString gives an empty string for a missing key, so url is null only when param itself
        // is null.
        val url = param?.optString("url");
        // Defaults to false, so the in-app viewer is used unless the page asks otherwise.
        val exitApp = param?.optBoolean("exitApp",false) ?: false;

        if(url!= null) {
            if (exitApp) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                view.context.startActivity(browserIntent);
            } else {
                val intent = Intent(view.context, GzExternalWebViewActivity::class.java)
                intent.data = Uri.parse(url)
                view.context.startActivity(intent)

            }
        }
    }

    override fun getNames(): Array<String> {
        return arrayOf("openUrl")
    }

}
