/*
 * Robolectric tests of MediaUtils and of the toolkit Toolbar view. MediaUtils opens the picture
 * picker and turns its results into Media; the Toolbar tests cover its XML attributes, defaults,
 * click listeners and extension adapters. Each test uses one plain Activity. open starts the
 * picker and reports which activity was started, while toolbar builds a Toolbar from a synthetic
 * attribute set and makes it the activity's content. After each open,
 * PictureSelectionConfig.getInstance and its static listener show how MediaUtils configured the
 * picker and let the test feed it results.
 */
package com.lordavex.toolkit

import android.app.Activity
import android.graphics.Color
import android.os.Parcel
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.DoubleUtils
import com.lordavex.toolkit.data.Media
import com.lordavex.toolkit.enumeration.MediaType
import com.lordavex.toolkit.util.MediaUtils
import com.lordavex.toolkit.view.Toolbar
import com.lordavex.toolkit.view.onBackClick
import com.lordavex.toolkit.view.onEndClick
import com.lordavex.toolkit.view.setTitleText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaAndToolbarTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own activity and
     * its own queue of started activities.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun open(utils: MediaUtils, onCancel: () -> Unit = {}, onResult: (MutableList<Media>) -> Unit = {}): String? {
        // Zeroes DoubleUtils' static lastClickTime before each open, so an earlier open in the
        // same test cannot change whether this one starts the picker.
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.set(null, 0L)
        utils.forResult(onCancel, onResult)
        // Returns the started activity's class name, or null if none started. nextStartedActivity
        // also removes that start from the queue, so the next open sees only its own.
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    @Test
    fun mediaUtilsOpensTheGalleryAndHandsBackMedia() {
        // The FILE type starts no picker activity, so the name is null.
        assertNull(open(MediaUtils(activity = activity).setType(MediaType.FILE)))

        // A video pick with max 3 gives multiple selection with that limit and no cropping.
        assertEquals(PictureSelectorActivity::class.java.name,
            open(MediaUtils(activity = activity).setType(MediaType.VIDEO).setMax(3)))
        with(PictureSelectionConfig.getInstance()) {
            assertEquals(listOf(PictureMimeType.ofVideo(), 3, PictureConfig.MULTIPLE), listOf(chooseMode, maxSelectNum, selectionMode))
            assertEquals(R.style.picture_WeChat_style, themeStyleId)
            assertTrue(!enableCrop)
        }

        var media: List<Media>? = null
        var canceled = false
        // An image pick with crop forces single selection with max 1, even though setMax asked for
        // 5. It uses a circular 1:1 crop with no crop frame, rotation or bottom controls, and
        // free-style crop off.
        assertEquals(PictureSelectorActivity::class.java.name, open(MediaUtils(activity = activity)
            .setType(MediaType.IMG).setMax(5).setCrop(true).setCircle(true), { canceled = true }) { media = it })
        with(PictureSelectionConfig.getInstance()) {
            assertEquals(listOf(PictureMimeType.ofImage(), 1, PictureConfig.SINGLE), listOf(chooseMode, maxSelectNum, selectionMode))
            assertTrue(enableCrop && circleDimmedLayer && hideBottomControls && !showCropFrame && !rotateEnabled)
            assertEquals(listOf(0, 1, 1), listOf(freeStyleCropMode, aspect_ratio_x, aspect_ratio_y))
        }
        val cut = LocalMedia().apply {
            isCut = true; cutPath = "/cut.jpg"; realPath = "/real.jpg"; fileName = "a.jpg"
            mimeType = "image/jpeg"; size = 10; width = 2; height = 3; duration = 4
        }
        val plain = LocalMedia().apply { realPath = "/b.mp4"; fileName = "b.mp4"; mimeType = "video/mp4" }
        // Drives the picker's result listener directly. The cut item yields its cutPath and the
        // plain one its realPath, and the plain item's unset size, width, height and duration
        // match Media's three-argument form.
        PictureSelectionConfig.listener.onResult(mutableListOf(cut, plain))
        assertEquals(listOf(Media("/cut.jpg", "a.jpg", "image/jpeg", 10, 2, 3, 4), Media("/b.mp4", "b.mp4", "video/mp4")), media)
        PictureSelectionConfig.listener.onCancel()
        assertTrue(canceled)

        // Writing the first Media to a Parcel and reading it back from position 0 must give an
        // equal object.
        val parcel = Parcel.obtain()
        media!![0].writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(media!![0], Media.CREATOR.createFromParcel(parcel))
    }

    /**
     * Makes the new Toolbar the activity's content, which attaches it to the window.
     */
    private fun toolbar(vararg attributes: Pair<Int, String>): Toolbar {
        val attrs = Robolectric.buildAttributeSet().apply { attributes.forEach { addAttribute(it.first, it.second) } }.build()
        return Toolbar(activity, attrs).also { activity.setContentView(it) }
    }

    private fun Toolbar.text(id: Int) = findViewById<TextView>(id)!!

    @Test
    fun toolbarTakesItsXmlAttributes() {
        val bar = toolbar(R.attr.toolkit_titleText to "Title", R.attr.toolkit_titleTextSize to "20dp",
            R.attr.toolkit_titleTextColor to "#FF0000", R.attr.toolkit_endSrc to "@mipmap/toolkit_ic_back",
            R.attr.toolkit_backStyle to "bold", R.attr.toolkit_backgroundSrc to "@mipmap/toolkit_ic_back",
            R.attr.toolkit_statusBarStyle to "immersive")
        val title = bar.text(R.id.toolkit_view_toolbar_tv_title)
        // A titleTextSize of 20dp reads back as 20 through titleTextSize, but the next line
        // expects the TextView to get 20 applied as sp.
        assertEquals(listOf("Title", 20, Color.RED), listOf(bar.titleText, bar.titleTextSize, title.currentTextColor))
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, activity.resources.displayMetrics), title.textSize)
        // A title text hides the title image, and with no end text the end text view is hidden.
        assertEquals(View.GONE, bar.findViewById<View>(R.id.toolkit_view_toolbar_iv_title)!!.visibility)
        assertEquals(View.GONE, bar.text(R.id.toolkit_view_toolbar_tv_end).visibility)
        assertEquals(R.mipmap.toolkit_ic_back, bar.endSrc)
        // Drawable resource ids show which image each ImageView got: the bold backStyle gives the
        // back button toolkit_ic_back_bold.
        val images = listOf(R.id.toolkit_view_toolbar_iv_end, R.id.toolkit_view_toolbar_iv_back, R.id.toolkit_view_toolbar_iv_bg)
            .map { shadowOf(bar.findViewById<ImageView>(it)!!.drawable).createdFromResId }
        assertEquals(listOf(R.mipmap.toolkit_ic_back, R.mipmap.toolkit_ic_back_bold, R.mipmap.toolkit_ic_back), images)
        assertEquals(Toolbar.StatusBarStyle.IMMERSIVE, bar.statusBarStyle)
        val row = bar.findViewById<View>(R.id.toolkit_view_toolbar_rl_title)!!
        // status_bar_height is the platform dimension. The immersive style is expected to push the
        // title row down by exactly that many pixels, so the height must be positive for the check
        // to mean anything.
        val statusBar = activity.resources.getDimensionPixelSize(
            activity.resources.getIdentifier("status_bar_height", "dimen", "android"))
        assertTrue(statusBar > 0)
        assertEquals(statusBar, (row.layoutParams as ConstraintLayout.LayoutParams).topMargin)

        // A title image hides the title text. Unset attributes fall back to NORMAL back and status
        // bar styles, title size 18, and colour 0x333333 with full alpha (0xFF333333).
        val plain = toolbar(R.attr.toolkit_titleSrc to "@mipmap/toolkit_ic_back_bold", R.attr.toolkit_endText to "Save",
            R.attr.toolkit_endTextSize to "14dp", R.attr.toolkit_endTextColor to "#00FF00")
        assertEquals(View.GONE, plain.text(R.id.toolkit_view_toolbar_tv_title).visibility)
        assertEquals(R.mipmap.toolkit_ic_back_bold, plain.titleSrc)
        assertEquals(listOf("Save", 14, Color.GREEN), listOf(plain.endText, plain.endTextSize, plain.text(R.id.toolkit_view_toolbar_tv_end).currentTextColor))
        assertEquals(listOf(Toolbar.BackStyle.NORMAL, Toolbar.StatusBarStyle.NORMAL, 18, 0x333333 or (0xFF shl 24)),
            listOf(plain.backStyle, plain.statusBarStyle, plain.titleTextSize, plain.titleTextColor))
        // With the NORMAL status bar style the title row has no top margin.
        assertEquals(0, (plain.findViewById<View>(R.id.toolkit_view_toolbar_rl_title)!!.layoutParams as ConstraintLayout.LayoutParams).topMargin)
    }

    @Test
    fun toolbarCallsItsListenersAndAdapters() {
        val bar = toolbar(R.attr.toolkit_endText to "Save")
        val clicked = mutableListOf<Any>()
        // The back adapter passes the toolbar to its lambda, so clicked records bar first and then
        // the end click's marker.
        bar.onBackClick { clicked.add(it) }
        bar.onEndClick { clicked.add("end") }
        bar.setTitleText("Adapted")
        bar.findViewById<View>(R.id.toolkit_view_toolbar_rl_back)!!.performClick()
        bar.findViewById<View>(R.id.toolkit_view_toolbar_rl_end)!!.performClick()
        assertEquals(listOf(bar, "end"), clicked)
        assertEquals("Adapted", bar.titleText)

        // With no end text or image, end clicks are expected to reach no listener, so ends stays
        // 0.
        val bare = toolbar()
        var ends = 0
        bare.setOnEndClickListener { ends++ }
        bare.findViewById<View>(R.id.toolkit_view_toolbar_rl_end)!!.performClick()
        assertEquals(0, ends)
    }
}
