/*
 * Robolectric tests of the app's startup and its two screens. They check the application class and
 * its toast helper, and the splash screen, which goes full screen and opens the main screen after
 * three seconds unless it is closed first. They also check the main screen's WebView settings and
 * its back-key handling. Delayed work runs only when a test idles the main looper for a given
 * time, so the tests control the clock.
 */
package com.calbedor.android.chinajiujiang

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lordavex.toolkit.util.ToastUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startSetsUpTheToolkit() {
        assertTrue(RuntimeEnvironment.getApplication() is TheApplication)
        ToastUtils.show("hello")
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun splashOpensMainAfterThreeSeconds() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertTrue(launcher.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        // At 2900 ms nothing has started; 100 ms more, 3000 ms in total, starts MainActivity, so
        // the start happens at the three-second mark and not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(launcher).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // New-task plus clear-task makes MainActivity the only screen in its task, so back from it
        // cannot return to the splash.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
    }

    @Test
    fun closedSplashOpensNothing() {
        val controller = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        // Destroying the splash before its delay runs must cancel the pending start; idling a full
        // three seconds afterwards starts nothing.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(controller.get()).peekNextStartedActivity())
    }

    @Test
    fun mainScreenLoadsTheSiteInItsWebView() {
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .findViewById<WebView>(R.id.web_view)!!
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && javaScriptCanOpenWindowsAutomatically)
            assertTrue(useWideViewPort && loadWithOverviewMode)
            assertFalse(supportZoom())
        }
        assertFalse(webView.isVerticalScrollBarEnabled || webView.isHorizontalScrollBarEnabled)
        assertEquals(WebViewClient::class.java, shadowOf(webView).webViewClient.javaClass)
        assertEquals("https://www.jiujiang.gov.cn/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun backGoesBackThenAsksBeforeClosing() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)!!
        shadowOf(webView).pushEntryToHistory("https://www.jiujiang.gov.cn/")
        shadowOf(webView).pushEntryToHistory("https://www.jiujiang.gov.cn/next")
        // With two history entries, the first back press goes back one page instead of leaving,
        // after which the history has nowhere left to go.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(webView.canGoBack())

        // The second press only shows the exit toast, built from the toast_exit format and the app
        // name; the third press finishes the activity.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(activity.getString(R.string.toast_exit).format(activity.getString(R.string.app_name)),
            ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
