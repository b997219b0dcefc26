/*
 * Serves two page calls. "openMap" opens one of two map apps at a coordinate through that app's
 * URI scheme, picked by the "provider" field. "getInstalledMap" reports which of the two apps are
 * present, keyed by the same provider strings.
 */
package com.cyberia.appcommon.handlers.nativeService

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.cyberia.appcommon.handlers.GzNativeHandler
import com.cyberia.appcommon.isPackageInstalled
import org.json.JSONObject

class GzOpenMapHandler : GzNativeHandler{

    override fun handle(view: WebView, name: String,
                   callback: (errorMessage: String?, params: JSONObject?) -> Unit,
                   param: JSONObject?) {
        when( name  ) {
            "openMap" -> {
                // optString returns an empty string for a missing key, and a null param makes the
                // concatenation print "null". For example, latitude "1.5" and longitude "2.5" give
                // location=1.5,2.5.
                val longitude = param?.optString("longitude");
                val latitude = param?.optString("latitude")
                when (param?.optString("provider")) {
                    "baiduMap" -> {   //百度map
                       //只针对Bd 09的经纬度
                        val uri = "baidumap://map/geocoder?location="+latitude+","+longitude
                        // startActivity throws if no app handles the scheme, so callback runs only
                        // after a successful launch.
                        view.context.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(uri)))
                        callback(null, null)
                        return
                    }
                    "aMap" -> {     //aMap
                        //只针对GCJ-02的经纬度
                        val uri = "androidamap://viewReGeo?sourceApplication=com.cyberia.appcommon&lat="+latitude+"&lon="+longitude+"&dev=0"
                        view.context.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(uri)))
                        callback(null, null)
                        return
                    }
                }

                // Reached when the provider is missing or unmatched; {"provider":"x"} reports
                // "unsupported provider x".
                callback("unsupported provider "+param?.optString("provider"),null)

            }
            "getInstalledMap" -> {     //查询可用的Map
                // Each value is whatever isPackageInstalled returns for that app's package name.
                callback(
                        null,
                        JSONObject(mapOf(
                                "baiduMap" to isPackageInstalled(view.context,"com.baidu.BaiduMap"),
                               "aMap" to isPackageInstalled(view.context,"com.autonavi.minimap")
                        ))
                )

            }
        }
    }

    override fun getNames(): Array<String> {
        return arrayOf("openMap","getInstalledMap")
    }

}
