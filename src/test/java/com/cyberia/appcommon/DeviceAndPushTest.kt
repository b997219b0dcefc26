/*
 * Drives the device, analytics, map, push and status-report bridge handlers through posted page
 * messages, and checks their JSON replies, started activities and network requests. ask posts one
 * call with callbackId 1 and parses the single reply, whose slot 1 holds the error and slot 2 the
 * result. init clears sticky EventBus events because the bus is process-wide, so push
 * registrations from one test would otherwise leak into the next.
 */
package com.cyberia.appcommon

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import com.cyberia.appcommon.handlers.nativeService.GzApplicationStatusReportHandler
import com.cyberia.appcommon.handlers.nativeService.GzDeviceInfoHandler
import com.cyberia.appcommon.handlers.nativeService.GzOpenMapHandler
import com.cyberia.appcommon.handlers.umeng.GzUmengAnalyzerHandler
import com.cyberia.appcommon.pushNotification.GzMiPushNotificationMessageReceiver
import com.cyberia.appcommon.pushNotification.GzMiPushNotificationService
import com.cyberia.appcommon.pushNotification.GzPushNotificationChannel
import com.cyberia.appcommon.pushNotification.GzPushNotificationReceivedEvent
import com.cyberia.appcommon.pushNotification.GzPushNotificationRegisterEvent
import com.cyberia.appcommon.pushNotification.GzPushNotificationService
import com.cyberia.b2c.MainActivity
import com.cyberia.b2c.Shop
import com.cyberia.b2c.Shop.control
import com.cyberia.b2c.Shop.evaluated
import com.cyberia.b2c.Shop.handlers
import com.cyberia.b2c.Shop.post
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DeviceAndPushTest {
    /**
     * launch keeps the controller so tests can pause, resume and destroy the activity.
     */
    private val launched = Shop.launch()
    private val activity = launched.get()
    private val bus = EventBus.getDefault()

    init {
        bus.removeAllStickyEvents()
    }

    /**
     * The param is spliced into the message as raw text, so it must already be valid JSON.
     */
    private fun ask(name: String, param: String = "{}") = Shop.reply(activity.post("""{"name":"$name","callbackId":1,"param":$param}""").single())

    @Test
    fun geolocationAnswersThePlaceOrWhyNot() {
        val locations = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // With both providers off, the handler fails with error code -2 and never asks for the
        // location permission.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals(-2, ask("getGeolocation").getJSONObject(2).getInt("errorCode"))
        assertNull(shadowOf(activity).lastRequestedPermission)

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // GPS is on now, but the permission is missing and its rationale flag is set, which again
        // gives -2.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        assertEquals(-2, ask("getGeolocation").getJSONObject(2).getInt("errorCode"))

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With the permission held there is no reply at once; the answer is evaluated in the web
        // view when a location arrives.
        assertEquals(listOf<String>(), activity.post("""{"name":"getGeolocation","callbackId":2}"""))
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.23; longitude = 121.47 })
        assertEquals("""{"latitude":31.23,"longitude":121.47}""", Shop.reply(activity.webView!!.evaluated().single()).getJSONObject(2).toString())

        activity.post("""{"name":"getGeolocation","callbackId":3}""")
        // Disabling the provider while a request is pending answers it with error code -1.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals(-1, Shop.reply(activity.webView!!.evaluated().single()).getJSONObject(2).getInt("errorCode"))
    }

    @Test
    fun appVersionAnswersMainActivitysVersion() {
        assertEquals("""{"platform":"android","versionName":"1.1","versionCode":1,"appVersion":"1.1.1"}""",
                ask("appVersion").getJSONObject(2).toString())
    }

    @Test
    fun umengKeepsOnePageOpenAndHearsPauseAndResume() {
        val umeng = activity.handlers["logEnterPage"] as GzUmengAnalyzerHandler
        // Entering cart while home is open, then exiting home, leaves cart as the open page, so
        // exiting a page that is not the open one does not clear it.
        for ((name, page) in listOf("logEnterPage" to "home", "logEnterPage" to "cart", "logExitPage" to "home")) {
            activity.post("""{"name":"$name","param":{"name":"$page"}}""")
        }
        assertEquals("cart", umeng.lastName)
        activity.post("""{"name":"logExitPage","param":{"name":"cart"}}""")
        assertNull(umeng.lastName)
        // All three event shapes (counter, param map, bare id) are accepted without any reply,
        // even with a callbackId.
        for (event in listOf("""{"eventId":"buy","counter":2}""", """{"eventId":"buy","param":{"sku":3}}""", """{"eventId":"buy"}""")) {
            assertEquals(listOf<String>(), activity.post("""{"name":"logEvent","callbackId":4,"param":$event}"""))
        }
        val seen = mutableListOf<String>()
        // A dynamic proxy records which lifecycle methods the delegator calls on registered
        // handlers.
        activity.registerLifeCycleHandler(Proxy.newProxyInstance(javaClass.classLoader,
                arrayOf(GzActivityLifeCycleDelegatorHandler::class.java)) { _, method, _ -> seen += method.name } as GzActivityLifeCycleDelegatorHandler)
        launched.pause().resume()
        // The delegator is looked up through GzContextAssociation's map for this activity and
        // holds the Umeng handler exactly once.
        val delegator = GzContextAssociation.contextMap[activity]!![GzActivityLifeCycleDelegator::class] as GzActivityLifeCycleDelegator
        assertEquals(listOf(umeng), delegator.handlers.filterIsInstance<GzUmengAnalyzerHandler>())
        assertEquals(listOf("onPause", "onResume"), seen)
    }

    @Test
    fun mapsReportInstalledAppsAndOpenTheirUris() {
        activity.control.registerHandler(GzOpenMapHandler())
        // Only the AMap package is installed, so getInstalledMap reports aMap true and baiduMap
        // false; openMap still builds a URI for either provider.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        assertEquals("""{"baiduMap":false,"aMap":true}""", ask("getInstalledMap").getJSONObject(2).toString())
        for ((provider, uri) in listOf("baiduMap" to "baidumap://map/geocoder?location=39.9,116.4",
                "aMap" to "androidamap://viewReGeo?sourceApplication=com.cyberia.appcommon&lat=39.9&lon=116.4&dev=0")) {
            activity.post("""{"name":"openMap","param":{"provider":"$provider","latitude":"39.9","longitude":"116.4"}}""")
            assertEquals(uri, shadowOf(activity).nextStartedActivity.dataString)
        }
        // Unknown providers get an error message in reply slot 1.
        assertEquals("unsupported provider google", ask("openMap", """{"provider":"google"}""").getString(1))
    }

    @Test
    fun deviceInfoReportsPushChannelsAndPushesReachThePageOnceItIsReady() {
        // Fixes ANDROID_ID so that deviceId can be checked.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device1")
        activity.control.registerHandler(GzDeviceInfoHandler(activity, activity.control))
        // Before any push registration, the push fields are empty strings.
        assertEquals(listOf("", "", ""), ask("deviceInfo").getJSONObject(2).let { info ->
            listOf("pushNotificationToken", "pushNotificationChannel", "appId").map { info.getString(it) } })

        // With two channels registered, the single-token fields take the xiaomi entry, while
        // pushNotificationTokens lists both.
        bus.postSticky(GzPushNotificationRegisterEvent(arrayOf(GzPushNotificationChannel("huawei", "h1", "k0"),
                GzPushNotificationChannel("xiaomi", "x1", "k1"))))
        val info = ask("deviceInfo").getJSONObject(2)
        assertEquals(listOf("x1", "xiaomi", "k1", "device1", Build.BRAND, Build.MODEL),
                listOf("pushNotificationToken", "pushNotificationChannel", "appId", "deviceId", "brand", "model").map { info.getString(it) })
        assertEquals(2, info.getJSONArray("pushNotificationTokens").length())

        launched.pause().resume()
        // The received push starts MainActivity at once, but its data reaches the page only when
        // __appInit replays it after __appActived.
        bus.postSticky(GzPushNotificationReceivedEvent(JSONObject("""{"orderId":"o1"}""")))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val calls = activity.post("""{"name":"__appInit"}""")
        assertEquals(listOf("__appActived", "__messagePushJumpDetails"), calls.map { it.substringAfter("window.").substringBefore(" ") })
        assertEquals(true, calls[1].contains("""{"orderId":"o1"}"""))

        // Recreated: the new handler has the channels, the old one is gone and o1 is not opened again
        launched.pause().stop().destroy()
        val recreated = Shop.launch()
        val again = recreated.get()
        again.control.registerHandler(GzDeviceInfoHandler(again, again.control))
        assertEquals("x1", Shop.reply(again.post("""{"name":"deviceInfo","callbackId":2}""").single()).getJSONObject(2).getString("pushNotificationToken"))
        bus.post(GzPushNotificationReceivedEvent(JSONObject()))
        // generateSequence drains the started-activity queue until it is empty, so the count
        // covers every activity the new instance started.
        assertEquals(1, generateSequence { shadowOf(again).nextStartedActivity }.count())
        recreated.pause().stop().destroy()
    }

    @Test
    fun pushProvidersPostRegistrationsAndMessages() {
        // Puts the Xiaomi app key into the manifest meta-data that the receiver reads as the
        // channel's appKey.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData =
                Bundle().apply { putString(GzMiPushNotificationService.miPushAppKeyName, "5551234") }
        val receiver = GzMiPushNotificationMessageReceiver()
        // Feeds a register command carrying token x1 and the given result code straight to the
        // receiver's onReceive.
        fun register(resultCode: Long) = receiver.onReceive(activity, Intent().putExtra(PushMessageReceiver.EXTRA_COMMAND,
                MiPushCommandMessage(MiPushClient.COMMAND_REGISTER, resultCode, listOf("x1"))))
        fun channel() = bus.getStickyEvent(GzPushNotificationRegisterEvent::class.java)?.channels?.single()
                ?.let { listOf(it.channel, it.token, it.appKey) }
        fun received() = bus.getStickyEvent(GzPushNotificationReceivedEvent::class.java).data.getString("orderId")

        // A nonzero result code posts no registration; 0 posts the xiaomi channel with the
        // meta-data key.
        register(70000001)
        assertNull(channel())
        register(0)
        assertEquals(listOf("xiaomi", "x1", "5551234"), channel())
        // Both message kinds post a received event, but together they start MainActivity only
        // once.
        for (action in listOf(PushMessageReceiver.ACTION_PASS_THROUGH, PushMessageReceiver.ACTION_CLICKED)) {
            receiver.onReceive(activity, Intent(action).putExtra(PushMessageReceiver.EXTRA_MESSAGE, MiPushMessage(mapOf("orderId" to action))))
            assertEquals(action, received())
        }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(shadowOf(activity).nextStartedActivity)

        // An anonymous subclass shows that onReceiveToken and onReceivedData post the register and
        // received events themselves.
        val other = object : GzPushNotificationService(activity) {}
        other.onReceiveToken("h1", "huawei", "k0")
        assertEquals(listOf("huawei", "h1", "k0"), channel())
        other.onReceivedData(JSONObject("""{"orderId":"o2"}"""))
        assertEquals("o2", received())
    }

    @Test
    fun statusReportsCarryTheLoginTokenToTheServer() {
        val server = MockWebServer()
        repeat(5) { server.enqueue(MockResponse()) }
        // Port 0 lets the system pick a free port; the reports land under /api/ on the path
        // asserted in report.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val api = server.url("/api/").toString()
        activity.control.registerHandler(GzApplicationStatusReportHandler(activity, api))
        // Waits up to five seconds for the next request and returns its token header paired with
        // behaviourType.
        fun report() = server.takeRequest(5, TimeUnit.SECONDS)!!.let {
            assertEquals("/api/user-behaviour-record/record", it.path)
            it.getHeader("token") to JSONObject(it.body.readUtf8()).getInt("behaviourType")
        }

        // Login sends type 3 with the token; after it, pause sends 2 and resume 1, each carrying
        // the stored token.
        activity.post("""{"name":"onLogin","param":{"token":"t1","cached":false}}""")
        assertEquals("t1" to 3, report())
        // A new handler on another activity reads t1 back, so the token outlives the handler
        // instance.
        assertEquals("t1", GzApplicationStatusReportHandler(Shop.start(), api).token)
        launched.pause()
        assertEquals("t1" to 2, report())
        launched.resume()
        assertEquals("t1" to 1, report())
        // After logout the token header is sent as an empty string, not left out.
        activity.post("""{"name":"onLogout"}""")
        launched.pause()
        assertEquals("" to 2, report())
        server.shutdown()
    }
}
