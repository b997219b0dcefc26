/*
 * Tests the selectPhoto and selectMultiplePhotos bridge requests and the page's file input, with
 * MainActivity running under Robolectric. Each test posts a request, picks a row of the latest
 * AlertDialog, and feeds an activity result back through the shadow activity. It then reads the
 * scripts the WebView evaluated, each parsed as [callbackId, error, result]. The content resolver
 * serves fixed bytes for two uris, so the base64 photos in the replies can be compared exactly. A
 * click must come after the request that shows its dialog, and a result must come after a pick
 * that started an activity.
 */
package com.cyberia.appcommon.handlers.nativeService

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.cyberia.b2c.Shop
import com.cyberia.b2c.Shop.evaluated
import com.cyberia.b2c.Shop.post
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhotoSelectionTest.ShadowFileChooserParams::class])
class PhotoSelectionTest {
    /** Stands in for the WebView provider's parseResult, which Robolectric lacks: the data uri of an OK result. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class ShadowFileChooserParams {
        companion object {
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                    data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    /**
     * Each test instance gets a new MainActivity, already set up and with its main looper idled by
     * Shop.start.
     */
    private val activity = Shop.start()
    private val image = Uri.parse("content://media.example/images/1")
    private val image2 = Uri.parse("content://media.example/images/2")
    private val bytes = byteArrayOf(1, 2, 3)
    /**
     * A getter rather than a stored value: each read fetches the dialog shown last, so after a new
     * request it is that request's dialog.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The resolver returns bytes 1, 2, 3 for image and the single byte 4 for image2; the tests
     * compare the base64 of these.
     */
    init {
        shadowOf(activity.contentResolver).registerInputStreamSupplier(image) { ByteArrayInputStream(bytes) }
        shadowOf(activity.contentResolver).registerInputStreamSupplier(image2) { ByteArrayInputStream(byteArrayOf(4)) }
    }

    /**
     * Row 0 is the camera item and row 1 the album item, going by the labels checked in the first
     * test.
     */
    private fun pick(item: Int) = shadowOf(dialog.listView).performItemClick(item)

    /**
     * Runs the main looper until it is idle and turns each evaluated gzNative.__nativeCall script
     * into its argument array.
     */
    private fun replies() = activity.webView!!.evaluated().map(Shop::reply)

    /**
     * Consumes the next activity started for result and answers it under that activity's request
     * code. If nothing was started, reading requestCode fails.
     */
    private fun result(code: Int, data: Intent?): List<JSONArray> {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).callOnActivityResult(started.requestCode, code, data)
        return replies()
    }

    /**
     * single() also asserts that exactly one answer went out. Index 1 (the error) is set and index
     * 2 (the result) is null.
     */
    private fun assertAnsweredOnceWithoutPhoto(replies: List<JSONArray>) {
        assertFalse(replies.single().isNull(1))
        assertTrue(replies.single().isNull(2))
    }

    @Test
    fun chosenFileAnswersItsUriAndPhoto() {
        activity.post("""{"name":"selectPhoto","callbackId":1}""")
        assertEquals(listOf("拍照", "从相册选择", "取消"), (0..2).map { dialog.listView.adapter.getItem(it).toString() })
        pick(1)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).peekNextStartedActivityForResult().intent.action)
        // Bytes 1, 2, 3 encode with NO_WRAP to "AQID", with no trailing newline.
        val answer = result(Activity.RESULT_OK, Intent().setData(image)).single().getJSONObject(2)
        assertEquals(image.toString(), answer.getString("uri"))
        assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), answer.getString("photo"))

        // With uriOnly, the result object carries the uri key and no photo.
        activity.post("""{"name":"selectPhoto","callbackId":2,"param":{"uriOnly":true}}""")
        pick(1)
        val uriOnly = result(Activity.RESULT_OK, Intent().setData(image)).single().getJSONObject(2)
        assertEquals(listOf("uri"), uriOnly.keys().asSequence().toList())
    }

    @Test
    fun cancelledResultDialogOrPermissionAnswerOnceWithoutPhoto() {
        // Three paths end with one answer and no photo: a cancelled picker result, a cancelled
        // dialog, and a denied camera permission.
        activity.post("""{"name":"selectPhoto","callbackId":3}""")
        pick(1)
        assertAnsweredOnceWithoutPhoto(result(Activity.RESULT_CANCELED, null))

        activity.post("""{"name":"selectPhoto","callbackId":4}""")
        dialog.cancel()
        assertAnsweredOnceWithoutPhoto(replies())

        activity.post("""{"name":"selectPhoto","callbackId":5}""")
        pick(0)
        // Without the camera permission, picking the camera shows a dialog; its positive button
        // leads to the permission request. idle() lets that request be made before it is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Shop.idle()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        // After the denial, the latest dialog's positive button is what sends the single answer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertAnsweredOnceWithoutPhoto(replies())
    }

    @Test
    fun cameraWritesToAProviderFileAndAnswersItsUriOrNoPhotoWhenCancelled() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The camera intent needs an activity that resolves it before the camera path will start
        // it.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.example"; name = "Camera" } })
        activity.post("""{"name":"selectPhoto","callbackId":6}""")
        pick(0)
        assertAnsweredOnceWithoutPhoto(result(Activity.RESULT_CANCELED, null))
        activity.post("""{"name":"selectMultiplePhotos","callbackId":9}""")
        pick(0)
        // A cancelled camera on a multiple request answers an empty photos array rather than a
        // null result.
        assertEquals("[]", result(Activity.RESULT_CANCELED, null).single().getJSONObject(2).getJSONArray("photos").toString())

        activity.post("""{"name":"selectPhoto","callbackId":10}""")
        pick(0)
        val output = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.cyberia.b2c.provider", output.authority)
        // The OK result carries no data intent. The photo exists only because the test writes it
        // to the file named by the EXTRA_OUTPUT uri's last segment, in the app's external Pictures
        // directory.
        File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!).writeBytes(bytes)
        val uri = result(Activity.RESULT_OK, null).single().getJSONObject(2).getString("uri")
        // The answer gives that file as a file: uri ending in .jpg, not the provider's content
        // uri.
        assertTrue(uri, uri.matches(Regex("file:.*/Pictures/.*\\.jpg")))
    }

    @Test
    fun multipleSelectionAnswersPhotosOrAnEmptyList() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.post("""{"name":"selectMultiplePhotos","callbackId":7}""")
        pick(1)
        val chooser = shadowOf(activity).peekNextStartedActivityForResult().intent
        // The chooser wraps the picking intent in EXTRA_INTENT, and that inner intent asks for
        // multiple items.
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val both = ClipData.newRawUri("", image).apply { addItem(ClipData.Item(image2)) }
        val photos = result(Activity.RESULT_OK, Intent().apply { clipData = both }).single().getJSONObject(2).getJSONArray("photos")
        // Photos come back in ClipData order: the base64 of 1, 2, 3, then that of 4.
        assertEquals(listOf(bytes, byteArrayOf(4)).map { Base64.encodeToString(it, Base64.NO_WRAP) }, (0..1).map(photos::getString))

        activity.post("""{"name":"selectMultiplePhotos","callbackId":8}""")
        dialog.cancel()
        assertEquals("[]", replies().single().getJSONObject(2).getJSONArray("photos").toString())
    }

    @Test
    fun pageFileInputGetsTheUriOrNullWithoutAPhotoHandler() {
        // Starts as a non-null empty array, so the later assertNull proves the callback ran and
        // passed null.
        var chosen: Array<Uri>? = arrayOf()
        val webView = activity.webView!!
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { chosen = it }, null)
        pick(1)
        result(Activity.RESULT_OK, Intent().setData(image))
        assertEquals(listOf(image), chosen!!.toList())

        // A control built by Shop.control has only its own handlers, so its file chooser answers
        // null at once, without showing a dialog.
        val bare = Shop.control(activity)
        shadowOf(bare.webView).webChromeClient.onShowFileChooser(bare.webView, ValueCallback { chosen = it }, null)
        assertNull(chosen)
    }
}
