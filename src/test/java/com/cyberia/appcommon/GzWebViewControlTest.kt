/*
 * Exercises the main activity's web view bridge and page chrome: message dispatch and replies,
 * holding of native-to-page calls until __appInit, load-failure text, back-press handling, link
 * routing, the guide pager, shake-to-switch debug sites and openUrl. Messages go in through post,
 * and the JavaScript they cause is read back from the shadow web view.
 */
package com.cyberia.appcommon

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.cyberia.appcommon.activity.GzExternalWebViewActivity
import com.cyberia.b2c.Shop
import com.cyberia.b2c.Shop.control
import com.cyberia.b2c.Shop.evaluated
import com.cyberia.b2c.Shop.post
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GzWebViewControlTest {
    private val activity = Shop.start()
    private val webView = activity.webView!!
    /**
     * A getter, so the client is read from the shadow each time it is used.
     */
    private val client get() = shadowOf(webView).webViewClient
    private fun label() = activity.findViewById<TextView>(R.id.label)!!.text.toString()

    @Test
    fun bridgeAnswersRegisteredNamesAndDropsErrorsWithoutCallbackId() {
        // A reply is an array holding the callbackId, then a null error, then the result.
        val reply = Shop.reply(activity.post("""{"name":"appVersion","callbackId":7}""").single())
        assertEquals(7 to true, reply.getInt(0) to reply.isNull(1))
        assertEquals("1.1", reply.getJSONObject(2).getString("versionName"))
        // Unknown names and unparsable text produce no JavaScript at all, even when a callbackId
        // is given.
        assertEquals(listOf<String>(), activity.post("""{"name":"nobody","callbackId":8}"""))
        assertEquals(listOf<String>(), activity.post("not json"))
    }

    @Test
    fun appInitRevealsThePageAndReplaysBufferedCallsInOrder() {
        // Calls made before __appInit are held rather than evaluated; __appInit flushes them in
        // call order.
        activity.control.callFunction("first", JSONObject("""{"a":1}"""))
        activity.control.callFunction("second")
        assertEquals(listOf<String>(), webView.evaluated())
        val replayed = activity.post("""{"name":"__appInit"}""")
        assertEquals(listOf("first", "second"), replayed.map { it.substringAfter("window.").substringBefore(" ") })
        // The arguments are rendered with spaces around the commas, and the missing ones as null.
        assertTrue(replayed[0].contains("""{"a":1} , null , null"""))
        // Two seconds of main-looper time let the cover fade finish, which leaves its alpha at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0f, activity.findViewById<View>(R.id.cover_view)!!.alpha)
        // After init, calls go straight to the web view, and fireEvent passes its name and JSON
        // through gzNative.__fireEvent.
        activity.control.callFunction("third")
        assertTrue(webView.evaluated().single().contains("window.third"))
        activity.control.fireEvent("cart", JSONObject("""{"n":2}"""))
        assertEquals("""gzNative.__fireEvent("cart",{"n":2})""", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun loadErrorsOfThePageAndLostNetworkShowTheFailText() {
        // An error on a subresource URL leaves the loading text; only an error on the page's own
        // URL shows the failure text.
        client.onReceivedError(webView, -2, "sub", "https://app.shop.example/logo.png")
        assertEquals(activity.getString(R.string.launcher_screen_loading), label())
        client.onReceivedError(webView, -2, "main", webView.url)
        assertEquals(activity.getString(R.string.launcher_screen_loading_fail), label())

        val again = Shop.start()
        val connectivity = again.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        // A broadcast showing a disconnected active network also brings up the failure text once
        // the main looper idles.
        again.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Shop.idle()
        assertEquals(again.getString(R.string.launcher_screen_loading_fail),
                again.findViewById<TextView>(R.id.label)!!.text.toString())
    }

    /**
     * Presses back, then answers the JavaScript the activity evaluated as though the page had
     * returned pageAnswer.
     */
    private fun back(pageAnswer: String) {
        activity.onBackPressed()
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
    }

    @Test
    fun backPromptsThenExitsWithinThreeSecondsUnlessThePageHandlesIt() {
        activity.control.lastExit -= 3001 // the wall clock: three seconds since the control began
        // An answer of "false" stops native handling, so no prompt appears. "null" falls through
        // to the exit prompt, and a second "null" press soon after finishes the activity.
        back("false")
        assertNull(ShadowToast.getLatestToast())
        back("null")
        assertEquals(activity.getString(R.string.prompt_text_before_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        back("null")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun phoneAndMessageLinksGoToOtherAppsAndWebLinksStay() {
        for (url in listOf("tel:10086", "sms:10086", "smsto:10086", "mms:10086", "mmsto:10086")) {
            // Each phone and message scheme is overridden and handed to ACTION_VIEW with the URL
            // unchanged; the https link is not overridden and starts nothing.
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.shop.example/item/1"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun tappingTheLastGuideImageClosesTheGuideForGood() {
        val root = webView.parent as ViewGroup
        // The guide pager is taken to be the root's last child, and item 2 is its last image.
        val pager = root.getChildAt(root.childCount - 1) as ViewPager
        (pager.adapter!!.instantiateItem(pager, 2) as View).performClick()
        assertEquals(-1, root.indexOfChild(pager))
        // A fresh activity shows no pager, so the closed state outlives the activity.
        val next = Shop.start().webView!!.parent as ViewGroup
        assertTrue((0 until next.childCount).none { next.getChildAt(it) is ViewPager })
    }

    @Test
    fun noGuideImagesMeansNoGuide() {
        val asked = mutableListOf<String>()
        // With an empty image list, the control only queries the images and removes the guide
        // view.
        Shop.control(activity, asked, arrayOf())
        assertEquals(listOf("queryIntroImages", "removeView"), asked)
    }

    @Test
    fun shakeOffersTheDebugSitesAndLoadsThePickedOne() {
        val sensors = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        activity.control.enableShakeDebug(mapOf("测试" to "https://test.shop.example", "正式" to "https://app.shop.example"))
        // Ten strong accelerometer readings 50 ms apart count as a shake and open the site
        // chooser.
        for (i in 0..9) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(20f, 20f, 20f))
                    .setTimestamp(i * 50_000_000L).build())
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("切换环境", shadowOf(dialog).title)
        // Item 0 follows the map's insertion order, so it loads the first URL.
        shadowOf(dialog).clickOnItem(0)
        assertEquals("https://test.shop.example", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun openUrlShowsThePageInsideOrHandsItToTheSystem() {
        // Without exitApp, openUrl starts GzExternalWebViewActivity with the URL as intent data,
        // and that activity loads it in its own WebView; with exitApp true, an ACTION_VIEW intent
        // hands the URL to the system.
        activity.post("""{"name":"openUrl","param":{"url":"https://help.shop.example/"}}""")
        val inside = shadowOf(activity).nextStartedActivity
        assertEquals(GzExternalWebViewActivity::class.java.name, inside.component!!.className)
        val page = Robolectric.buildActivity(GzExternalWebViewActivity::class.java, inside).setup().get()
        val shown = page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("https://help.shop.example/", shadowOf(shown).lastLoadedUrl)

        activity.post("""{"name":"openUrl","param":{"url":"https://help.shop.example/","exitApp":true}}""")
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://help.shop.example/", outside.action to outside.dataString)
    }
}
