/*
 * Lets web content pick an image, either from the device's content chooser or by taking a photo
 * with the camera, and returns the result through the JavaScript callback. handle() shows a
 * two-choice dialog, and each branch launches an activity for its result. Each outcome, whether
 * URIs or null, goes into one PhotoSelectionCallback built from the caller's callback and the
 * uriOnly flag. The camera branch shares the mutable captureFile between the code that creates the
 * file and the result handler that checks it.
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
import android.webkit.WebView
import com.cyberia.appcommon.startActivityWithResult
import com.cyberia.appcommon.withPermissions
import com.cyberia.appcommon.R
import com.cyberia.appcommon.handlers.GzNativeHandler
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * fileProviderName is the FileProvider authority used to give the camera a content URI for the
 * output file, so it must match a provider the app declares.
 */
class GzPhotoSelectionHandler(val fileProviderName: String) : GzNativeHandler {
    private val PhotoSelectionRequestCode = 998
    /**
     * Request codes are passed to startActivityWithResult so that each launched activity's result
     * reaches the matching closure.
     */
    internal val FileChooserResultCode =   996
    internal val CameraCaptureResultCode = 995

    override fun getNames(): Array<String> = arrayOf("selectPhoto")

    override fun handle(view: WebView, name: String, callback: (String?, JSONObject?) -> Unit, param: JSONObject?) {
        val context = view.context
        // A missing param object or a missing key both give false.
        val uriOnly = param?.optBoolean("uriOnly",false) ?: false
        val doCallback = PhotoSelectionCallback(uriOnly, callback,context)

        // Holds the camera's target file across the permission, launch and result closures, and is
        // cleared once a photo is found in it.
        var captureFile: File?=null

        AlertDialog.Builder(context)
                .setItems(R.array.webviewcontrol_inputfile_options) { dialog, which ->
                    when (which) {
                        1->{
                            //File selection
                            val fileChooserIntent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
                            val fileSelectorIntent = Intent.createChooser(fileChooserIntent, context.getString(R.string.gzwebviewcontrol_select_image))
                            // The WebView's context is used as the Activity that launches the
                            // chooser and receives its result.
                            val activity = context as Activity
                            activity.startActivityWithResult(fileSelectorIntent,FileChooserResultCode){ requestCode: Int, resultCode: Int, data: Intent?
                                ->
                                doCallback(if ( resultCode == Activity.RESULT_OK){
                                    // Tries a single data URI first, then every clipData item for
                                    // multi-selection, then the parsed data string. For example, a
                                    // result with no data but a clipData of 3 items gives an array
                                    // of 3 URIs.
                                    data?.data?.let { arrayOf(it) } ?: data?.clipData?.let { Array(it.itemCount) {i -> it.getItemAt(i).uri }}
                                    ?: data?.dataString?.let { arrayOf(Uri.parse(data.dataString)) }
                                } else{
                                    // A cancelled or failed pick reports null rather than an empty
                                    // array.
                                    null
                                })
                            }
                        }

                        0->{
                            //Camera capture
                            val activity = context as Activity
                            val cameraPermissionDescription = context.getString(R.string.require_camera_permission)
                            // The first block runs the capture flow and the second block reports
                            // null.
                            activity.withPermissions(cameraPermissionDescription,arrayOf(Manifest.permission.CAMERA),{
                                val imageCaptureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                // With no app able to handle image capture, null is reported
                                // straight away.
                                if (imageCaptureIntent.resolveActivity(activity.packageManager) != null) {
                                    // Create the File where the photo should go
                                    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                                    // createTempFile puts a generated number between the timestamp
                                    // prefix and the .jpg suffix, so repeated captures within one
                                    // second still get distinct empty files in the app's external
                                    // pictures directory.
                                    val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                    captureFile = File.createTempFile(timeStamp, ".jpg", storageDir)

                                    // FileProvider.getUriForFile throws if the file lies outside
                                    // the paths configured for that authority.
                                    imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, fileProviderName, captureFile!!))
                                    activity.startActivityWithResult(imageCaptureIntent,CameraCaptureResultCode){ _,_,_ ->
                                        var uris: Array<Uri>? = null
                                        // The camera result code is ignored: a photo counts as
                                        // taken only if the camera wrote into the empty file, and
                                        // the URI handed back is a file URI, not the content URI
                                        // given to the camera.
                                        captureFile?.let { file->
                                            if (file.length() > 0) {
                                                uris = arrayOf(Uri.fromFile(file))
                                                // Clearing the file means a later result cannot
                                                // report the same photo twice.
                                                captureFile = null
                                            }
                                        }
                                        doCallback(uris)
                                    }
                                } else {
                                    doCallback(null)
                                }
                            },{
                                doCallback(null)
                            })
                        }

                        else->{
                            // Any index other than the two handled options reports null.
                            doCallback(null)
                        }
                    }

                    // The dialog is dismissed after every choice, once the chosen flow has started
                    // or null has been reported.
                    dialog.dismiss()
                }
                .setOnCancelListener(PhotoSelectionCancelListener(doCallback))
                .show()
    }
}
