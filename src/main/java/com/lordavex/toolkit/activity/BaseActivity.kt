/*
 * An abstract base activity that sets up each screen: it applies a status-bar style, installs a
 * layout or calls bind(), then runs init() either at once or after a permission request. A denied
 * permission goes to an alert dialog, and a permanent denial can send the user to the app settings
 * screen, with permissionsLauncher checking again on return. Progress dialogs share the
 * progressDialog field, and the soft-input helpers share the lazily fetched InputMethodManager.
 */
package com.lordavex.toolkit.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.lordavex.toolkit.R
import com.lordavex.toolkit.Toolkit
import com.lordavex.toolkit.enumeration.StatusBar
import com.tbruyelle.rxpermissions3.Permission
import com.tbruyelle.rxpermissions3.RxPermissions

/**
 * Subclasses pass a layout ID or leave it null and override bind(); an empty permissions vararg
 * means init() runs straight from onCreate.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
abstract class BaseActivity(
    private val layoutID: Int? = null,
    private var statusBar: StatusBar = Toolkit.statusBar,
    private vararg val permissions: String
) : AppCompatActivity() {

    /**
     * Set true at the end of onCreate even when bind() failed and finish() was called, and set
     * false in onDestroy.
     */
    protected var isActive = false

    /**
     * The safe cast leaves this null instead of throwing, so both soft-input helpers then do
     * nothing.
     */
    private val inputMethodManager by lazy {
        getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    }
    private var progressDialog: AlertDialog? = null

    // Re-checks the permissions after returning from the app settings screen
    internal val permissionsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Registered as a field initializer, which registerForActivityResult requires before the
        // activity is STARTED; the result code is ignored and the whole constructor permission set
        // is queried again.
        queryPermissions(*permissions)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        statusBar.setStatusBar()
        layoutID?.also {
            setContentView(it)
        } ?: run {
            // finish() does not return early, so the permission request or init() below still runs
            // after a failed bind.
            if (!bind()) {
                finish()
            }
        }

        isActive = true

        // With no permissions init() runs once here; otherwise it runs from the subscription in
        // queryPermissions.
        if (permissions.isEmpty()) {
            init()
        } else {
            queryPermissions(*permissions)
        }
    }

    override fun onResume() {
        super.onResume()
        // Only FULL is applied again on resume; the other styles are set once in onCreate.
        if (statusBar == StatusBar.FULL) {
            StatusBar.FULL.setStatusBar()
        }
    }

    /**
     * activity绑定，假如需要[ViewBinding]的话可以自行实现
     *
     * @return 绑定结果
     */
    protected open fun bind(): Boolean = true

    /**
     * Runs after the content is set, and if permissions were given, after they are granted; it can
     * run more than once if the settings round trip repeats.
     */
    abstract fun init()

    override fun onDestroy() {
        super.onDestroy()
        isActive = false
    }

    /**
     * 设置状态栏样式，仅在API>21时有效<br />
     *
     * 设置之前请检查设备API是否支持
     */
    protected fun StatusBar.setStatusBar() {
        // Storing the receiver means onResume follows the style applied last, not only the
        // constructor value.
        statusBar = this
        when (this) {
            StatusBar.IMMERSIVE -> {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            // Like IMMERSIVE, plus the light-status-bar flag so the bar icons are drawn dark.
            StatusBar.IMMERSIVE_DARK -> {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

            }
            StatusBar.DEFAULT_LIGHT -> {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.WHITE
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

            }
            // Hides both the status bar and the navigation bar; the sticky flag lets a swipe show
            // them for a short time.
            StatusBar.FULL -> {
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            else -> {
            }
        }
    }


    protected fun queryPermissions(vararg permissions: String) {
        // requestEachCombined emits one Permission for the whole set: granted only if all are
        // granted, and a rationale if at least one can still be asked again.
        RxPermissions(this).requestEachCombined(*permissions).subscribe { permission: Permission ->
            if (permission.granted) {
                init()
            } else if (permission.shouldShowRequestPermissionRationale) {
                // Only the positive button is shown, and it finishes the activity; with no
                // onCanceled the dialog cannot be dismissed.
                getString(R.string.toolkit_alert_permission_denied).showAlert(
                    onNegative = null,
                    onPositive = {
                        finish()
                    })
            } else {
                getString(R.string.toolkit_alert_permission_denied_never).showAlert(
                    onNegative = {
                        finish()
                    },
                    onPositive = {
                        permissionsLauncher.launch(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName")
                            )
                        )
                    })
            }
        }
    }

    protected fun String?.showAlert(
        title: String? = null,
        onCanceled: (() -> Unit)? = null,
        onNegative: (() -> Unit)? = {},
        onPositive: () -> Unit = {}
    ) {
        // A null or empty message shows nothing; passing onNegative as null removes the negative
        // button, while the default adds one that does nothing.
        if (this.isNullOrEmpty()) return
        // Cancelable only when onCanceled is given, so back and outside touches do nothing
        // otherwise.
        val builder = AlertDialog.Builder(this@BaseActivity)
            .setMessage(this)
            .setPositiveButton(getString(R.string.toolkit_action_positive)) { _, _ ->
                onPositive()
            }
            .setCancelable(onCanceled != null)
        if (!title.isNullOrEmpty()) builder.setTitle(title)
        onCanceled?.also { cancel ->
            builder.setOnCancelListener {
                cancel()
            }
        }
        onNegative?.also {
            builder.setNegativeButton(getString(R.string.toolkit_action_negative)) { _, _ ->
                onNegative()
            }
        }
        builder.show()
    }

    @Deprecated("使用showProgressDialog代替，支持自定义进度加载条文字", ReplaceWith("showProgressDialog(this, onCanceled)", "com.lordavex.toolkit.activity.BaseActivity.showProgressDialog"))
    protected fun String?.toShowProgressDialog(onCanceled: (() -> Unit)? = null) =
        showProgressDialog(this, onCanceled)

    protected fun showProgressDialog(
        msg: String? = "",
        onCanceled: (() -> Unit)? = null
    ) {
        // A null message does nothing; "" shows the spinner-only layout; any other text uses the
        // text layout.
        if (msg == null) return
        // When a dialog is already showing, only its text is changed and onCanceled is ignored; an
        // empty message keeps the old text.
        if (progressDialog?.isShowing == true) {
            if (msg.isNotEmpty()) {
                progressDialog?.findViewById<TextView>(R.id.text_view)?.text = msg
            }
        } else {
            val builder = AlertDialog.Builder(this, R.style.ToolkitProgressDialog)
                .setView(
                    if (msg.isEmpty()) R.layout.toolkit_progress_dialog else R.layout.toolkit_progress_dialog_text
                ).setCancelable(onCanceled != null)
            onCanceled?.also { cancel ->
                builder.setOnCancelListener {
                    cancel()
                }
            }
            progressDialog = builder.show()
            // The text view is looked up after show(), once the dialog's content view exists.
            if (msg.isNotEmpty()) {
                progressDialog?.findViewById<TextView>(R.id.text_view)?.text = msg
            }
        }
    }

    /**
     * The field keeps the dismissed dialog, so the next showProgressDialog sees isShowing false
     * and builds a new one.
     */
    protected fun dismissProgressDialog() = progressDialog?.dismiss()

    /**
     * 注意！这个方法的调用需要在 View attach window之后才会有效果
     */
    protected fun showSoftInput(view: View? = window.decorView) {
        inputMethodManager?.also {
            view?.also {
                inputMethodManager?.showSoftInput(view, 0)
            }
        }
    }

    /**
     * 注意！这个方法的调用需要在 View attach window之后才会有效果
     */
    protected fun hideSoftInput(view: View? = window.decorView) {
        inputMethodManager?.also {
            // A detached view has a null windowToken, so nothing is hidden.
            view?.windowToken?.also {
                inputMethodManager?.hideSoftInputFromWindow(it, 0)
            }
        }
    }

}
