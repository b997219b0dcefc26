/*
 * Wraps runtime permission requests in a callback style for any Activity. withPermissions checks
 * the permissions, shows an explanation dialog and registers a result handler under a new request
 * code. It then calls ActivityCompat.requestPermissions. The activity must forward its
 * onRequestPermissionsResult to delegateOnRequestPermissionsResult, which finds that handler
 * through GzContextAssociation.contextMap and runs granted or denied.
 */
package com.cyberia.appcommon

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog

/**
 * Request code counter shared by every activity in the process.
 */
private var code = 0

/**
 * Same as the longer form with once set to false, so the explanation dialog is shown whenever a
 * permission is missing.
 */
fun Activity.withPermissions(description: String, permissions: Array<String>, granted: () -> Unit, denied: () -> Unit) {
    withPermissions(false, description, permissions, granted, denied)
}

fun Activity.withPermissions(once: Boolean, description: String, permissions: Array<String>, granted: () -> Unit, denied: () -> Unit) {
    val activity = this@withPermissions
    // Registers a result handler under a fresh request code, then asks the system for the permissions
    fun requestPermissions(granted: () -> Unit, denied: () -> Unit) {
        // After 9998 the next value is 9999 % 9999 = 0, so codes cycle through 0..9998.
        code += 1
        code %= 9999
        // The per-activity map and its delegator are created on first use, so
        // delegateOnRequestPermissionsResult can find the handler later.
        val activityObjects = GzContextAssociation.contextMap.getOrPut(activity) { HashMap<Any, Any>() }
        val delegate = activityObjects.getOrPut(GzPermissionDelegator::class) { GzPermissionDelegator() } as GzPermissionDelegator
        // An interrupted request delivers empty grantResults, which count as denied.
        delegate.permissionHandlers[code] = { requestCode: Int, permissions: Array<String>, grantResults: IntArray ->
            val allMatch = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (allMatch) granted() else denied()
        }
        // The handler is stored before this call, so the result always finds its entry.
        ActivityCompat.requestPermissions(activity, permissions, code)
    }
    // Below API 23 permissions are not requested at run time, so execution falls through to
    // granted().
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        val allMatch = permissions.all { ActivityCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }
        if (!allMatch) {
            val needRationale = permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
            // With once set, a permission the user has already refused reports denied() at once,
            // with no dialog and no request.
            if (needRationale && once) {
                denied()
                return
            }
            // Confirming starts the request; cancelling this dialog counts as a denial.
            AlertDialog.Builder(activity)
                    .setTitle("权限申请")
                    .setMessage(description)
                    .setPositiveButton("确认申请") { dialog, which ->
                        requestPermissions(granted) {
                            // On denial a second dialog is shown, and denied() runs when it is
                            // acknowledged or cancelled.
                            AlertDialog.Builder(activity)
                                    .setTitle("权限申请失败")
                                    .setMessage("未能获得相关权限，部分应用功能可能无法正常使用")
                                    .setPositiveButton("我已了解") { dialog, which ->
                                        denied()
                                    }
                                    .setOnCancelListener { denied() }
                                    .show()
                        }
                    }.setOnCancelListener { denied() }.show()
            return
        }
    }
    // Reached when every permission is already held or the platform is below M.
    granted()
}

/**
 * 请在onRequestPermissionsResult中调用此函数
 */
fun Activity.delegateOnRequestPermissionsResult(requestCode: Int,
                                                permissions: Array<String>,
                                                grantResults: IntArray) {
    // Results are ignored if this activity never made a request through withPermissions or the
    // code has no handler.
    GzContextAssociation.contextMap[this]?.get(GzPermissionDelegator::class)?.let {
        val delegator = it as GzPermissionDelegator
        delegator.permissionHandlers[requestCode]?.let {
            // Removed before the call, so each request code's handler runs at most once and a
            // repeated result is ignored.
            delegator.permissionHandlers.remove(requestCode)
            it(requestCode, permissions, grantResults)
        }
    }
}

/**
 * Permission result handlers of one activity, keyed by request code.
 */
class GzPermissionDelegator {
    val permissionHandlers: MutableMap<Int, (Int, Array<String>, IntArray) -> Unit> = mutableMapOf()
}
