/*
 * Tests the util extensions against Robolectric's application context, mostly through files in its
 * cache directories and through views built in a set-up Activity. Asynchronous results, such as
 * clearCache's callback and Glide loads, are awaited by waitFor, which idles the main looper until
 * a condition holds. Click throttling runs on a TestScheduler installed as RxJava's computation
 * scheduler, so time only moves when the test advances it. resetSchedulers restores the default
 * RxJava schedulers after each test so that the installed scheduler does not leak into other
 * tests.
 */
package com.lordavex.toolkit.util

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.BaseRequestOptions
import com.lordavex.toolkit.R
import com.lordavex.toolkit.enumeration.CacheStrategy
import com.lordavex.toolkit.enumeration.ScrollBar
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun resetSchedulers() = RxJavaPlugins.reset()

    /**
     * Polls for up to five seconds while idling the main looper so that posted callbacks run; on
     * timeout it returns quietly and the next assertion reports the failure.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun filesAreHashedSplitMeasuredAndDeleted() {
        // dir is "tree", the parent of tree/sub, so the tree holds a.bin (12 bytes) and sub/b.bin
        // (3 bytes).
        val dir = File(context.cacheDir, "tree/sub").apply { mkdirs() }.parentFile!!
        val file = File(dir, "a.bin").apply { writeText("abcdefghijkl") }
        File(dir, "sub/b.bin").writeText("xyz")
        // toMD5 takes a path and hashes the file's content; a null path gives "".
        assertEquals("9fc9d606912030dca86582ed62595cf7", file.path.toMD5())
        assertEquals("", null.toMD5())
        assertEquals("0cc175b9c0f1b6a831c399e269772661", File(context.cacheDir, "a.txt").apply { writeText("a") }.path.toMD5())
        // 12 bytes in 5-byte blocks are 5 + 5 + 2, so there are 3 blocks. Indexes start at 0:
        // block 2 is "kl" and block 1 is "fghij".
        assertEquals(3, file.path.getBlockCount(5))
        assertEquals("kl", String(file.path.getBlock(2, 5)))
        assertEquals("fghij", String(file.path.getBlock(1, 5)))
        // The size is summed recursively: 12 + 3 = 15.
        assertEquals(15L, dir.path.getSize())
        assertTrue(dir.path.delete())
        assertFalse(dir.exists())

        // 1536 / 1024 = 1.5 gives "1.50KB" with two decimals by default; 1572864 is 1.5 × 1024²
        // and gives "1.50MB"; 3 shl 30 is 3 × 1024³, and with 1 decimal it gives "3.0GB".
        assertEquals(listOf("0KB", "1.50KB", "1.50MB", "3.0GB"),
            listOf(0L.getUnit(), 1536L.getUnit(), 1572864L.getUnit(), (3L shl 30).getUnit(1)))
        assertEquals(listOf("*/*", "*/*", "image/png", "image/jpeg", "video/mp4", "audio/mpeg", "image/svg+xml"),
            listOf(null, "noext", "a.png", "a.jpg", "b.mp4", "c.mp3", "d.svg").map { it.getMime() })
    }

    @Test
    fun cacheIsMeasuredAndCleared() {
        File(context.cacheDir, "c.bin").writeText("1234")
        File(context.externalCacheDir, "d.bin").writeText("56")
        // The internal cache file (4 bytes) and the external one (2 bytes) add up to 6.
        assertEquals(6L, context.getCacheSize())
        var result: Boolean? = null
        var onMain = false
        // Records both the result and whether the callback ran on the main thread.
        context.clearCache {
            result = it
            onMain = Looper.myLooper() == Looper.getMainLooper()
        }
        waitFor { result != null }
        assertTrue(result!! && onMain)
        assertEquals(0L, context.getCacheSize())
    }

    @Test
    fun installViewsTheApkThroughTheFileProvider() {
        val apk = File(context.cacheDir, "app.apk").apply { writeText("apk") }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The authority must match the FileProvider declared for the package, which maps cacheDir
        // to the cache/ segment of the content URI.
        apk.path.install(activity, context.packageName + ".fileprovider")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://${context.packageName}.fileprovider/cache/app.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // With an authority that has no provider, FileProvider throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { apk.path.install(activity, "other.authority") }
    }

    @Test
    fun timesAreFormattedAndMoved() {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        val date = format.parse("2024-01-31 10:30")
        // 2024 is a leap year, so the last moment of February is the 29th at 23:59:59.
        assertEquals("2024-02-29 23:59:59", "2024-02-10".getLastTimeOfMonth())
        assertEquals(listOf("", ""), listOf(null.getLastTimeOfMonth(), "".getLastTimeOfMonth()))
        // Without a pattern toFormat uses yyyy-MM-dd, and a null date gives "".
        assertEquals(listOf("2024-01-31", "10:30", ""), listOf(date.toFormat(), date.toFormat("HH:mm"), null.toFormat()))
        // Adding one year and one month to 2024-01-31 lands in February 2025, so the day is
        // clamped to 28.
        assertEquals("2025-02-28 10:30", format.format(date.getDate(1, 1)))
        assertEquals("2024-01-30 10:30", format.format(date.getDate(dOff = -1)))
        // A null date falls back to the current time before the offset is applied.
        assertTrue(System.currentTimeMillis() - null.getDate(5).time < 1000)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun sizesAreConvertedWithTheDensity() {
        // xhdpi has density 2, so 10 dp becomes 20 px; a negative value gives 0.
        assertEquals(listOf(20, 0), listOf(10f.toPx(context), (-1f).toPx(context)))
        assertEquals(listOf(10.5f, 0f), listOf(20.toDp(context), 0.toDp(context)))
    }

    @Test
    fun toastsShowTheirTextAndLength() {
        // true selects LENGTH_LONG, and showToast uses LENGTH_SHORT.
        ToastUtils.show("long", true)
        assertEquals("long", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        with(ToastUtils) { "short".showToast() }
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
        ToastUtils.show(null)
        ToastUtils.show("")
        // null and "" show nothing, so only the two toasts above are counted.
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun clicksAreThrottled() {
        val scheduler = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        val view = View(context)
        var clicks = 0
        view.click { clicks++ }
        val bound = View(context)
        var clicked: View? = null
        bound.onAntiClick { clicked = it }
        // Both clicks fall inside the throttle window, so each listener runs once; onAntiClick
        // also passes in the clicked view.
        repeat(2) {
            view.performClick()
            bound.performClick()
        }
        assertEquals(1, clicks)
        assertSame(bound, clicked)
        // Advancing the scheduler one second opens the window again, so the next click counts.
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS)
        view.performClick()
        assertEquals(2, clicks)
    }

    @Test
    fun viewsAreSetUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val edit = EditText(activity).apply { setText("abc") }
        activity.setContentView(edit)
        // focus gives the field focus and puts the cursor after its last character, position 3.
        edit.focus()
        assertTrue(edit.isFocused)
        assertEquals(3, edit.selectionStart)

        val webView = WebView(context)
        // The same WebView is reused for every value, so each init must set both flags, not only
        // turn them on.
        val bars = ScrollBar.values().associateWith {
            webView.init(it)
            listOf(webView.isVerticalScrollBarEnabled, webView.isHorizontalScrollBarEnabled)
        }
        assertEquals(mapOf(ScrollBar.BOTH to listOf(true, true), ScrollBar.VERTICAL to listOf(true, false),
            ScrollBar.HORIZONTAL to listOf(false, true), ScrollBar.NONE to listOf(false, false)), bars)
    }

    private fun ImageView.requestOptions(): BaseRequestOptions<*> {
        // Glide keeps its request in this view tag, and the options are read by reflection from
        // its private requestOptions field.
        val request = getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)!!
        return request.javaClass.getDeclaredField("requestOptions").apply { isAccessible = true }.get(request) as BaseRequestOptions<*>
    }

    @Test
    fun imagesAreLoadedThroughGlide() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val image = ImageView(activity)
        activity.setContentView(image, ViewGroup.LayoutParams(16, 16))
        image.loadSrc(R.mipmap.toolkit_ic_back)
        assertEquals(R.mipmap.toolkit_ic_back, shadowOf(image.drawable).createdFromResId)

        val file = File(context.cacheDir, "img.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val holder = ColorDrawable(Color.GRAY)
        val error = ColorDrawable(Color.RED)
        // The placeholder shows at once while the load runs. CacheStrategy.NONE turns off both
        // disk and memory caching, and the argument 2 leads to a transformation being set.
        image.loadUrl(file.path, 2, holder, error, CacheStrategy.NONE)
        assertSame(holder, image.drawable)
        with(image.requestOptions()) {
            assertEquals(DiskCacheStrategy.NONE, diskCacheStrategy)
            assertFalse(isMemoryCacheable)
            assertTrue(isTransformationSet)
        }
        // The decoded bitmap arrives asynchronously and replaces the placeholder.
        waitFor { image.drawable is BitmapDrawable }
        assertNotNull((image.drawable as BitmapDrawable).bitmap)

        // MEMORY keeps the memory cache and skips the disk cache; the missing file makes Glide
        // show the error drawable.
        image.loadUrl(File(context.cacheDir, "missing.png").path, error = error, cache = CacheStrategy.MEMORY)
        with(image.requestOptions()) { assertTrue(diskCacheStrategy == DiskCacheStrategy.NONE && isMemoryCacheable) }
        waitFor { image.drawable === error }
        assertSame(error, image.drawable)
    }
}
