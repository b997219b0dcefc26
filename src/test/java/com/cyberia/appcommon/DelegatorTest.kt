/*
 * Checks the activity's permission and activity-result helpers under Robolectric. withPermissions
 * explains a missing permission in a dialog, requests it after confirmation and reports the
 * outcome through its two callbacks. handleResult and startActivityWithResult route
 * onActivityResult codes to handlers. The helpers ask, confirm and systemAnswers stand for the
 * page's request, the user's button press and the system's reply.
 */
package com.cyberia.appcommon

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.cyberia.b2c.Shop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DelegatorTest {
    /**
     * Reassigned when a test needs a fresh activity.
     */
    private var activity = Shop.start()
    /**
     * Records the order in which the granted and denied callbacks ran.
     */
    private val said = mutableListOf<String>()
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun title() = dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text.toString()

    private fun ask(once: Boolean = false) = activity.withPermissions(once, "拍照需要相机权限",
            arrayOf(Manifest.permission.CAMERA), { said += "granted" }, { said += "denied" })

    private fun confirm() {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Shop.idle()
    }

    /**
     * Asserts that only the camera permission was requested, then feeds the given results back
     * under the same request code.
     */
    private fun systemAnswers(vararg result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, result)
    }

    @Test
    fun missingPermissionIsExplainedRequestedAndReported() {
        ask()
        assertEquals("权限申请", title())
        assertEquals("拍照需要相机权限", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        confirm()
        systemAnswers(PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf("granted"), said)

        activity = Shop.start() // an activity has one request out at a time
        ask()
        confirm()
        systemAnswers(PackageManager.PERMISSION_DENIED)
        // A denial does not call back at once: a failure dialog appears, and the denied callback
        // runs only after that dialog is confirmed.
        assertEquals("权限申请失败", title())
        assertEquals(listOf("granted"), said)
        confirm()
        assertEquals(listOf("granted", "denied"), said)

        activity = Shop.start()
        ask()
        confirm()
        systemAnswers() // the system interrupted the request
        assertEquals("权限申请失败", title())
        assertEquals(listOf("granted", "denied"), said)
    }

    @Test
    fun onceRefusedIsDeniedAtOnceAndHeldIsGrantedAtOnce() {
        // With the rationale flag set and once = true, the missing permission is denied without
        // any dialog; once it is held, it is reported granted without asking.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        ask(once = true)
        assertNull(ShadowDialog.getLatestDialog())
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        ask(once = true)
        assertEquals(listOf("denied", "granted"), said)
    }

    @Test
    fun resultHandlersRunOnceForTheirCodeAndTheLaterRegistrationWins() {
        activity.handleResult(5) { code, result, _ -> said += "first $code $result" }
        activity.handleResult(5) { code, result, _ -> said += "later $code $result" }
        activity.startActivityWithResult(Intent("example.PICK"), 6) { code, _, data -> said += "started $code ${data?.action}" }
        assertEquals(6, shadowOf(activity).nextStartedActivityForResult.requestCode)
        for (code in listOf(5, 5, 7, 6, 6)) {
            shadowOf(activity).callOnActivityResult(code, Activity.RESULT_OK, Intent("example.DONE"))
        }
        assertEquals(listOf("later 5 -1", "started 6 example.DONE"), said)
    }
}
