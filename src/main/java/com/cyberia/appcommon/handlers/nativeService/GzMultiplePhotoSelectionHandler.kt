/*
 * Lets a page in a WebView take a new camera photo or pick existing images, and returns them as
 * Base64 strings. handle shows a dialog built from a string array. Choice 0 asks for camera
 * permission and launches the camera. Choice 1 asks for permissions and opens a multi-select image
 * chooser. Any other choice, or cancelling the dialog, reports an empty list. The paths end in
 * doCallback, which never passes an error message. The camera target file lives in
 * cameraCaptureImage, which is set before launch and read by the result lambda.
 */
package com.cyberia.appcommon.handlers.nativeService

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.util.Base64
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.cyberia.appcommon.R
import com.cyberia.appcommon.handlers.GzNativeHandler
import com.cyberia.appcommon.startActivityWithResult
import com.cyberia.appcommon.withPermissions
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class GzMultiplePhotoSelectionHandler(val fileProviderName:String) : GzNativeHandler {





    override fun getNames(): Array<String> {
        return arrayOf("selectMultiplePhotos")
    }

    override fun handle(view: WebView, name: String,
                        callback: (errorMessage: String?, params: JSONObject?) -> Unit,
                        param: JSONObject?) {
        // The context is cast to Activity for the permission requests, so the WebView must be
        // hosted directly in an Activity or the cast throws.
        val webActivity = view.context


        // Reads the selected photos and reports them to the page as Base64 strings
        val doCallback = { uris: Array<Uri>? ->
            val photos = JSONArray()
            uris?.forEach { uri ->
                webActivity.contentResolver.openInputStream(uri)?.use { input ->
                    photos.put(Base64.encodeToString(input.readBytes(), Base64.NO_WRAP))
                }
            }
            callback(null, JSONObject().put("photos", photos))
        }

        // Shared by the launching lambda and the camera result lambda, so the result can find the
        // file the camera was told to write.
        var cameraCaptureImage:File? = null
        AlertDialog.Builder(webActivity)
                .setItems(R.array.webviewcontrol_inputfile_options, { dialog, which ->
                    when (which) {
                        0 -> { //拍照
                            (webActivity as Activity).withPermissions(
                                    webActivity.getString(R.string.require_camera_permission),
                                    arrayOf(
                                            Manifest.permission.CAMERA
                                    ), {
                                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                // A null result means no app handles image capture, so the page
                                // gets an empty photo list instead.
                                if (intent.resolveActivity(webActivity.packageManager) != null) {
                                    // The pattern yields a 15-character prefix, over
                                    // createTempFile's three-character minimum. createTempFile
                                    // adds random digits before ".jpg", so two captures in the
                                    // same second still get distinct files.
                                    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                                    // This is the app-specific pictures folder, which is why only
                                    // the camera permission is requested for this path.
                                    val storageDir = webActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

                                    // Create the File where the photo should go
                                    cameraCaptureImage = File.createTempFile(timeStamp,  ".jpg", storageDir)

                                    // The authority must match a FileProvider declared for the
                                    // app, and its paths must cover storageDir, or getUriForFile
                                    // throws; the camera writes through this content URI.
                                    val cameraCaptureImageUri = FileProvider.getUriForFile(webActivity, fileProviderName, cameraCaptureImage!!)
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraCaptureImageUri)

                                    // resultCode is not checked: success is judged by whether the
                                    // camera wrote any bytes into the temp file.
                                    webActivity.startActivityWithResult(intent, CameraCaptureResultCode, { requestCode, resultCode, returnedIntent ->
                                        var output: Array<Uri>? = null
                                        // length() is 0 for an empty or missing file, so a
                                        // cancelled capture leaves output null and the page
                                        // receives an empty list.
                                        if ((cameraCaptureImage?.length() ?: 0L) > 0) {
                                            output = arrayOf(Uri.fromFile(cameraCaptureImage!!))  //???这里是Uri.fromFile() 还是FileProvider.getUriForFile()
                                            // Clearing the field stops a later result from
                                            // reporting the same file again.
                                            cameraCaptureImage = null
                                        }

                                        doCallback(output)
                                    })

                                } else {
                                    doCallback(null);
                                }

                            }, {
                                //用户拒绝授权，callback
                                doCallback(null)
                            })
                        }
                        1 -> { //选择文件
                            (webActivity as Activity).withPermissions(
                                    webActivity.getString(R.string.require_storage_permission),
                                    arrayOf(
                                            Manifest.permission.CAMERA,
                                            //上面表示必需的权限，权限不足就提示用户，请他到设置门授予权限
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            //上面表示额外需要的权限，权限不足也没关系
                                    ), {
                                //Storage，Camera 权限都有了，让用户选择文件
                                val intent = Intent(Intent.ACTION_GET_CONTENT)
                                // OPENABLE limits results to URIs that can be opened as streams,
                                // which doCallback needs to read the bytes.
                                intent.addCategory(Intent.CATEGORY_OPENABLE)
                                intent.type = "image/*"
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                                val chooserIntent = Intent.createChooser(intent, "选择文件")
                                // A multi-pick returns clipData, so choosing three images yields
                                // an array of three URIs; a single pick usually has no clipData,
                                // and parseResult then wraps the intent's data URI.
                                webActivity.startActivityWithResult(chooserIntent, FileChooserResultCode, { requestCode, resultCode, intent ->
                                    if (resultCode != Activity.RESULT_OK)
                                        doCallback(null)
                                    else
                                        doCallback(intent?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                                                ?: WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
                                })

                            }, {
                                //Storage，Camera中的某一个权限被拒绝了
                                doCallback(null)
                            })


                        }
                        else -> {
                            //取消，直接callback
                            doCallback(null);

                        }
                    }


                    // Runs after the chosen action has started; the permission and activity
                    // callbacks report later.
                    dialog.dismiss();
                })
                .setOnCancelListener { doCallback(null) }
                .show()
    }

    private val PhotoSelectionRequestCode:Int = 988
    /**
     * Request codes that tag the chooser and camera launches so startActivityWithResult can route
     * each result to its lambda.
     */
    private val FileChooserResultCode:Int = 986
    internal val CameraCaptureResultCode:Int = 985

}
