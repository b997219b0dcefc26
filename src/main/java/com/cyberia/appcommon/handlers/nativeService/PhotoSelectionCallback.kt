package com.cyberia.appcommon.handlers.nativeService

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.util.Base64

import org.json.JSONObject

/**
 * Answers a photo request once: {"uri": the first uri}, plus "photo" (the image's bytes in Base64)
 * unless uriOnly; with no uri, an error and null. Later calls are ignored.
 */
class PhotoSelectionCallback(
        val uriOnly: Boolean,
        val callback: (String?, JSONObject?) -> Unit,
        val context: Context) {

    private var answered = false

    operator fun invoke(uris: Array<Uri>?) {
        if (answered) return
        answered = true
        val uri = uris?.firstOrNull()
        if (uri == null) {
            callback("no photo selected", null)
            return
        }
        try {
            val result = JSONObject().put("uri", uri.toString())
            if (!uriOnly) {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    result.put("photo", Base64.encodeToString(input.readBytes(), Base64.NO_WRAP))
                }
            }
            callback(null, result)
        } catch (e: Exception) {
            callback("read photo error: ${e.localizedMessage}", null)
        }
    }
}

/**
 * A dismissed selection dialog answers with no photo.
 */
class PhotoSelectionCancelListener(val doCallback: PhotoSelectionCallback) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        doCallback(null)
    }
}
