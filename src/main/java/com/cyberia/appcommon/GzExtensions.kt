package com.cyberia.appcommon

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

import java.io.IOException

/**
 * Puts view where this one stands in its parent, at the same index and with the same layout
 * params; does nothing if this view has no parent.
 */
fun View.replaceWith(view: View) {
    val parent = this.parent as? ViewGroup ?: return
    val index = parent.indexOfChild(this)
    parent.removeViewAt(index)
    parent.addView(view, index, this.layoutParams)
}

fun View.removeFromParent() {
    (this.parent as? ViewGroup)?.removeView(this)
}

/**
 * The application's default shared preferences.
 */
fun Activity.getPreferences(): SharedPreferences? = PreferenceManager.getDefaultSharedPreferences(this)

fun SharedPreferences.get(key: String): String? = this.getString(key, null)

/**
 * Stores value under key; null removes the key.
 */
fun SharedPreferences.set(key: String, value: String?) {
    this.edit().apply {
        if (value == null) remove(key) else putString(key, value)
    }.apply()
}

private val httpClient = OkHttpClient()

/**
 * POSTs body as JSON with the token in the "token" header. The call runs on OkHttp's own threads,
 * so it may be made from the main thread; the reply is not read.
 */
fun HttpUrl.postJson(token: String, body: JSONObject) {
    val request = Request.Builder()
            .url(this)
            .header("token", token)
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
            .build()
    httpClient.newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
        }

        override fun onResponse(call: Call, response: Response) {
            response.close()
        }
    })
}

fun isPackageInstalled(context: Context, packageName: String): Boolean =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

/**
 * The application's manifest meta-data value under name, as a string, or null if there is none.
 */
fun getMetadata(context: Context, name: String): String? =
        context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.get(name)?.toString()
