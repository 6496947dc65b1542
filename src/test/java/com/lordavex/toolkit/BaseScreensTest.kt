/*
 * Robolectric tests of the toolkit's base activities and fragments, driven through small
 * subclasses. Host and Frag expose protected helpers through Screen, so the same checks
 * (checkAlerts, checkProgress, checkSoftInput) run against both an activity and a fragment. The
 * tests cover when init runs and how each StatusBar style sets window flags and colour. They also
 * cover the permission flow from request through denial dialogs to the settings screen, plus
 * dialogs and the soft keyboard. Toolkit.initComponent sets the default style that Host reads when
 * it is built, so the @After hook restores it after every test.
 */
package com.lordavex.toolkit

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.lordavex.toolkit.activity.BaseActivity
import com.lordavex.toolkit.activity.BaseBindingActivity
import com.lordavex.toolkit.databinding.ToolkitViewToolbarBinding
import com.lordavex.toolkit.enumeration.StatusBar
import com.lordavex.toolkit.fragment.BaseBindingFragment
import com.lordavex.toolkit.fragment.BaseFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What a caller of the base screens reaches through their protected members. */
interface Screen {
    /**
     * How many times init ran; the tests expect exactly one per screen.
     */
    val inits: Int
    /**
     * Whether isActive was already true when init ran.
     */
    val activeAtInit: Boolean
    /**
     * Whether the layout's text_view could be found during init, showing the content was set
     * before init.
     */
    val contentAtInit: Boolean
    /**
     * Per checkAlerts: a null or empty msg shows nothing, and a null title hides the title panel.
     * With no onCanceled and no onNegative, the dialog cannot be cancelled and its negative button
     * is hidden.
     */
    fun alert(msg: String?, title: String?, onCanceled: (() -> Unit)?, onNegative: (() -> Unit)?, onPositive: () -> Unit)
    /**
     * Per checkProgress: null shows nothing, a new message while showing updates the same dialog,
     * and an empty message shows a dialog without the text_view.
     */
    fun progress(msg: String?)
    fun dismiss()
    /**
     * Hiding is tied to the given view: checkSoftInput expects a detached view to leave the
     * keyboard up and the view that showed it to hide it.
     */
    fun showInput(view: View?)
    fun hideInput(view: View?)
}

open class Host @JvmOverloads constructor(permissions: Array<String> = emptyArray()) :
    BaseActivity(R.layout.toolkit_progress_dialog_text, Toolkit.statusBar, *permissions), Screen {
    override var inits = 0
    override var activeAtInit = false
    override var contentAtInit = false
    override fun init() {
        inits++
        activeAtInit = isActive
        // The lookup succeeds only if the base class set the layout before calling init.
        contentAtInit = findViewById<View>(R.id.text_view) != null
    }
    override fun alert(msg: String?, title: String?, onCanceled: (() -> Unit)?, onNegative: (() -> Unit)?, onPositive: () -> Unit) =
        msg.showAlert(title, onCanceled, onNegative, onPositive)
    override fun progress(msg: String?) = showProgressDialog(msg)
    override fun dismiss() { dismissProgressDialog() }
    override fun showInput(view: View?) = showSoftInput(view)
    override fun hideInput(view: View?) = hideSoftInput(view)
}

/**
 * Asks for the camera permission, so whether init runs depends on the permission result.
 */
class AskingHost : Host(arrayOf(Manifest.permission.CAMERA))

/**
 * Passes 0 as the layout; contentIsSetBeforeInit expects the toolbar views to be present at init
 * anyway, coming from the ToolkitViewToolbarBinding type argument.
 */
open class BoundHost : BaseBindingActivity<ToolkitViewToolbarBinding>(0) {
    var contentAtInit = false
    override fun init() {
        contentAtInit = findViewById<View>(R.id.toolkit_view_toolbar_tv_title) != null
    }
}

/**
 * Declares no type argument of its own; contentIsSetBeforeInit expects starting it to finish the
 * activity.
 */
class SubBoundHost : BoundHost()

/**
 * Fragment counterpart of Host, with the same counters and forwarding helpers.
 */
class Frag : BaseFragment(R.layout.toolkit_progress_dialog_text), Screen {
    override var inits = 0
    override var activeAtInit = false
    override var contentAtInit = false
    override fun init() {
        inits++
        activeAtInit = isActive
        // view is non-null only once the fragment's view exists, so a hit shows init runs after
        // the view was created.
        contentAtInit = view?.findViewById<View>(R.id.text_view) != null
    }
    override fun alert(msg: String?, title: String?, onCanceled: (() -> Unit)?, onNegative: (() -> Unit)?, onPositive: () -> Unit) =
        msg.showAlert(title, onCanceled, onNegative, onPositive)
    override fun progress(msg: String?) = showProgressDialog(msg)
    override fun dismiss() { dismissProgressDialog() }
    override fun showInput(view: View?) = showSoftInput(view)
    override fun hideInput(view: View?) = hideSoftInput(view)
}

/**
 * Fragment counterpart of BoundHost. SubBoundFrag, with no type argument of its own, is expected
 * never to run init.
 */
open class BoundFrag : BaseBindingFragment<ToolkitViewToolbarBinding>(0) {
    var inits = 0
    override fun init() {
        inits++
    }
}

class SubBoundFrag : BoundFrag()

@RunWith(RobolectricTestRunner::class)
class BaseScreensTest {

    @After
    fun resetDefaultStatusBar() = Toolkit.initComponent()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns null when no dialog has been shown yet.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun <T : Activity> start(type: Class<T>) = Robolectric.buildActivity(type).setup().get()

    /**
     * Hosts the fragment in a fresh AppCompatActivity's content view. commitNow runs the
     * transaction synchronously, so the fragment's view and init are done when this returns.
     */
    private fun <T : BaseFragment> frag(fragment: T) = fragment.also {
        start(AppCompatActivity::class.java).supportFragmentManager.beginTransaction()
            .add(android.R.id.content, it).commitNow()
    }

    @Test
    fun contentIsSetBeforeInit() {
        // Host and Frag must each run init once, with isActive true and the layout already set.
        for (screen in listOf<Screen>(start(Host::class.java), frag(Frag()))) {
            assertEquals(1, screen.inits)
            assertTrue(screen.activeAtInit && screen.contentAtInit)
        }
        // A binding activity has its binding's views in place at init. A subclass without its own
        // type argument is expected to finish instead.
        val bound = start(BoundHost::class.java)
        assertTrue(bound.contentAtInit && !bound.isFinishing)
        assertTrue(start(SubBoundHost::class.java).isFinishing)

        val boundFrag = frag(BoundFrag())
        assertEquals(1, boundFrag.inits)
        assertNotNull(boundFrag.requireView().findViewById(R.id.toolkit_view_toolbar_tv_title))
        // The fragment subclass without its own type argument gets no init at all.
        assertEquals(0, frag(SubBoundFrag()).inits)
    }

    @Test
    fun eachStatusBarStyleSetsItsFlagsAndColour() {
        // The flag sets expected for IMMERSIVE and FULL; FULL also includes every stable flag.
        val stable = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        val full = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or stable
        // A null colour means only the flags are checked for that style, not the status bar
        // colour.
        val expected = mapOf(
            StatusBar.DEFAULT_LIGHT to Pair(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, Color.WHITE),
            StatusBar.IMMERSIVE to Pair(stable, Color.TRANSPARENT),
            StatusBar.IMMERSIVE_DARK to Pair(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or stable, Color.TRANSPARENT),
            StatusBar.FULL to Pair(full, null),
            StatusBar.DEFAULT to Pair(0, null)
        )
        for ((style, want) in expected) {
            // The style must be set before a new Host is built, because Host reads it in its
            // constructor.
            Toolkit.initComponent(style)
            val window = start(Host::class.java).window
            assertEquals(style.name, want.first, window.decorView.systemUiVisibility)
            want.second?.let {
                assertEquals(it, window.statusBarColor)
                // A status bar colour takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS on
                // the window, so both are checked.
                assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS != 0)
            }
        }

        Toolkit.initComponent(StatusBar.FULL)
        val controller = Robolectric.buildActivity(Host::class.java).setup()
        // Clearing the flags, then pausing and resuming, checks that FULL is applied again on
        // resume and not only on create.
        controller.get().window.decorView.systemUiVisibility = 0
        controller.pause().resume()
        assertEquals(full, controller.get().window.decorView.systemUiVisibility)
    }

    @Test
    fun grantedPermissionsRunInitOnce() {
        // With the permission already granted, init runs once without waiting for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(1, start(AskingHost::class.java).inits)
    }

    /**
     * Answers the latest permission request with a denial. idle then runs the main-looper work
     * queued so far, before the test looks for a dialog.
     */
    private fun deny(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
    }

    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        idle()
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun deniedAskablePermissionsAlertAndFinish() {
        val activity = start(AskingHost::class.java)
        // A rationale flag of true means the user can still be asked again. That case selects the
        // plain denied message, with only a positive button, which finishes the activity.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        deny(activity)
        val dialog = latestDialog()!!
        assertEquals(activity.getString(R.string.toolkit_alert_permission_denied), dialog.message())
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        // init never runs after a denial.
        assertEquals(0, activity.inits)
    }

    @Test
    fun permissionsDeniedForGoodOpenSettingsOrFinish() {
        val leaving = start(AskingHost::class.java)
        // Without a rationale the denial is treated as permanent: the dialog offers settings
        // (positive) or leaving (negative).
        deny(leaving)
        assertEquals(leaving.getString(R.string.toolkit_alert_permission_denied_never), latestDialog()!!.message())
        latestDialog()!!.click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(leaving.isFinishing)

        val activity = start(AskingHost::class.java)
        deny(activity)
        latestDialog()!!.click(DialogInterface.BUTTON_POSITIVE)
        // The settings intent opens this app's details page through a package: URI. It is started
        // for a result, so the screen can check the permission again on return.
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:${activity.packageName}"), settings.data)
        assertFalse(activity.isFinishing)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Coming back from settings with the permission now granted runs init even though the
        // result code is canceled. The permission state decides, not the result code.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(1, activity.inits)
    }

    private fun checkAlerts(screen: Screen) {
        // Null and empty messages both show no dialog, even with a title and handlers.
        screen.alert(null, "t", null, {}) {}
        screen.alert("", "t", null, {}) {}
        assertNull(latestDialog())

        var positive = 0
        // No title, no onCanceled and no onNegative: the title panel is hidden, the dialog is not
        // cancelable, and only the positive button shows.
        screen.alert("plain", null, null, null) { positive++ }
        val plain = latestDialog()!!
        assertEquals("plain", plain.message())
        assertEquals(View.GONE, plain.findViewById<View>(androidx.appcompat.R.id.topPanel)!!.visibility)
        assertFalse(shadowOf(plain).isCancelable)
        assertEquals(View.GONE, plain.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        plain.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, positive)

        var canceled = 0
        var negative = 0
        screen.alert("full", "title", { canceled++ }, { negative++ }) { positive++ }
        val full = latestDialog()!!
        assertEquals("title", full.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(shadowOf(full).isCancelable)
        full.click(DialogInterface.BUTTON_NEGATIVE)
        // cancel runs onCanceled, separately from the negative button.
        full.cancel()
        idle()
        // positive is still 1 from the plain dialog, so clicking negative and cancelling must not
        // run onPositive.
        assertEquals(listOf(1, 1, 1), listOf(positive, negative, canceled))
    }

    private fun checkProgress(screen: Screen) {
        val before = latestDialog()
        // A null message shows nothing, so the latest dialog is unchanged.
        screen.progress(null)
        assertSame(before, latestDialog())
        screen.progress("loading")
        val dialog = latestDialog()!!
        assertEquals("loading", dialog.findViewById<TextView>(R.id.text_view)!!.text.toString())
        // A second message while the dialog is showing updates that same dialog's text instead of
        // opening another.
        screen.progress("still loading")
        assertSame(dialog, latestDialog())
        assertEquals("still loading", dialog.findViewById<TextView>(R.id.text_view)!!.text.toString())
        screen.dismiss()
        assertFalse(dialog.isShowing)
        // After dismissal, an empty message opens a new dialog whose layout has no text_view.
        screen.progress("")
        val spinner = latestDialog()!!
        assertNotSame(dialog, spinner)
        assertTrue(spinner.isShowing)
        assertNull(spinner.findViewById(R.id.text_view))
    }

    private fun checkSoftInput(screen: Screen, attached: View) {
        val manager = attached.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        screen.showInput(attached)
        assertTrue(shadowOf(manager).isSoftInputVisible)
        // A detached view that never took input leaves the keyboard shown; hiding through the view
        // that showed it does close it.
        screen.hideInput(View(attached.context))
        assertTrue(shadowOf(manager).isSoftInputVisible)
        screen.hideInput(attached)
        assertFalse(shadowOf(manager).isSoftInputVisible)
    }

    @Test
    fun activityAlertsProgressAndSoftInput() {
        val activity = start(Host::class.java)
        checkAlerts(activity)
        checkProgress(activity)
        // text_view is part of Host's content, so it is attached to the window and can take input.
        checkSoftInput(activity, activity.findViewById(R.id.text_view)!!)
    }

    @Test
    fun fragmentAlertsProgressAndSoftInput() {
        val fragment = frag(Frag())
        checkAlerts(fragment)
        checkProgress(fragment)
        // The fragment's root view serves as the attached view.
        checkSoftInput(fragment, fragment.requireView())
    }
}
