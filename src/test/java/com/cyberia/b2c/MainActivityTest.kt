/*
 * Checks MainActivity's first screen under Robolectric: the cover image, a three-page guide pager
 * placed as the last child beside the WebView, the loading label and the site URL. It then sets
 * skipGuide in the settings preferences and checks that a new launch adds no pager.
 */
package com.cyberia.b2c

import android.content.Context
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the tasks posted during setup, so the pager, label and loaded URL are in place
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun pagers(activity: MainActivity): List<ViewPager> {
        val root = activity.webView!!.parent as ViewGroup
        return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<ViewPager>()
    }

    @Test
    fun startShowsCoverGuideAndLoadsTheSite() {
        val activity = start()
        val cover = activity.findViewById<ImageView>(R.id.cover_image)!!
        assertEquals(R.drawable.cover, shadowOf(cover.drawable).createdFromResId)
        val root = activity.webView!!.parent as ViewGroup
        val pager = pagers(activity).single()
        // The pager's index equals childCount - 1, so it sits last in the WebView's parent and is
        // drawn above the other children.
        assertEquals(root.childCount - 1, root.indexOfChild(pager))
        assertEquals(3, pager.adapter!!.count)
        val label = activity.findViewById<TextView>(R.id.label)!!.text.toString()
        assertEquals(activity.getString(R.string.launcher_screen_loading), label)
        val url = shadowOf(activity.webView).lastLoadedUrl
        assertEquals("https://app.shop.example", url)
        println("MainActivity loaded: $url")
        println("MainActivity shows: $label")

        activity.getSharedPreferences("com.cyberia.appcommon.gzsettings", Context.MODE_PRIVATE)
                .edit().putBoolean("skipGuide", true).commit()
        assertTrue(pagers(start()).isEmpty())
    }
}
