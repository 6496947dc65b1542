package com.calbedor.android.chinajiujiang

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.lordavex.toolkit.activity.BaseActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host's part, for the README's start command (mvn test -Dtest=StartApp; the plain test run
 * does not pick this class up): Robolectric creates TheApplication, and this opens the manifest's
 * launcher activity, runs past the splash, opens what the splash started, and prints each screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = open(Intent(main).setClassName(app, app.packageManager.queryIntentActivities(main, 0)
            .single().activityInfo.name))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        open(shadowOf(launcher).nextStartedActivity ?: error("the splash opened nothing"))
    }

    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val statusBar = BaseActivity::class.java.getDeclaredField("statusBar").apply { isAccessible = true }
        println("screen: ${type.simpleName}, status bar ${statusBar.get(activity)}")
        activity.findViewById<WebView>(R.id.web_view)?.let { println("  web view loads ${shadowOf(it).lastLoadedUrl}") }
        return activity
    }
}
