package com.lordavex.toolkit.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.lordavex.toolkit.R

abstract class BaseFragment(private val layoutID: Int? = null) : Fragment() {

    protected var isActive = false
    private var progressDialog: AlertDialog? = null
    /**
     * requireContext() runs on first use, so the first call must come while attached; the result
     * is then cached for this instance. The safe cast yields null rather than throwing.
     */
    private val inputMethodManagerLazy = lazy {
        requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    }

    // region Override methods

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? =
        if (this.layoutID == null) bind(container) else inflater.inflate(
            this.layoutID,
            container,
            false
        )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before init() so init() already sees the fragment as active; it stays true until
        // onDestroyView.
        this.isActive = true
        init()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.isActive = false
    }

    // endregion Override methods

    // region Abstract methods

    /**
     * Init the Fragment.
     * Called once [Fragment.onViewCreated] has finished.
     */
    abstract fun init()

    /**
     * Binds the Fragment, required if layoutID == null.
     */
    protected open fun bind(container: ViewGroup?): View? = null

    // endregion Abstract methods

    // region Protected methods

    /**
     * Custom AlertDialog showing this String as its message.
     */
    protected fun String?.showAlert(
        title: String? = null,
        onCanceled: (() -> Unit)? = null,
        onNegative: (() -> Unit)? = {},
        onPositive: () -> Unit = {},
    ) {
        // A null or empty message shows no dialog.
        if (this.isNullOrEmpty()) return
        val builder = AlertDialog.Builder(requireContext())
            .setMessage(this)
            .setPositiveButton(getString(R.string.toolkit_action_positive)) { _, _ ->
                onPositive()
            }
            .setCancelable(onCanceled != null)
        if (!title.isNullOrEmpty()) builder.setTitle(title)
        // Back press and outside taps close the dialog only when onCanceled is given.
        if (onCanceled != null) {
            builder.setOnCancelListener {
                onCanceled()
            }
        }
        // onNegative defaults to an empty lambda, so the negative button appears unless null is
        // passed.
        if (onNegative != null) {
            builder.setNegativeButton(getString(R.string.toolkit_action_negative)) { _, _ ->
                onNegative()
            }
        }
        builder.show()
    }

    /**
     * Shows a progress dialog with this String, which can be empty to show an indefinite
     * progress wheel or a message.
     */
    protected fun String?.toShowProgressDialog(onCanceled: (() -> Unit)? = null) {
        showProgressDialog(this, onCanceled)
    }

    /**
     * Loading dialog with progress or Loading dialog with progress and custom message.
     * @param msg This param can be an empty string to show an indefinite progress wheel
     * or a String message.
     */
    protected fun showProgressDialog(
        msg: String? = "", onCanceled: (() -> Unit)? = null
    ) {
        // Null shows nothing, while an empty string shows the spinner-only layout.
        if (msg == null) return
        // A dialog already showing is reused: only its text changes, and onCanceled and the layout
        // are not replaced. An empty msg keeps the current text.
        progressDialog?.let { dialog ->
            if (dialog.isShowing) {
                if (msg.isNotEmpty()) {
                    dialog.findViewById<TextView>(R.id.text_view)?.text = msg
                }
                return
            }
        }
        val builder = AlertDialog.Builder(requireContext(), R.style.ToolkitProgressDialog)
            .setView(if (msg.isEmpty()) R.layout.toolkit_progress_dialog else R.layout.toolkit_progress_dialog_text)
            .setCancelable(onCanceled != null)
        if (onCanceled != null) {
            builder.setOnCancelListener {
                onCanceled()
            }
        }
        progressDialog = builder.show()
        if (msg.isNotEmpty()) {
            // The custom view's children exist only after show(), so the text is set afterwards.
            progressDialog?.findViewById<TextView>(R.id.text_view)?.text = msg
        }
    }

    /**
     * Dismiss the progress dialog.
     */
    protected fun dismissProgressDialog() = progressDialog?.dismiss()

    /**
     * Show the keyboard to start input.
     */
    protected fun showSoftInput(view: View? = activity?.window?.decorView) {
        val inputMethodManager = getInputMethodManager()
        if (inputMethodManager != null && view != null) {
            inputMethodManager.showSoftInput(view, 0)
        }
    }

    /**
     * Hide the soft keyboard to end input.
     */
    protected fun hideSoftInput(view: View? = activity?.window?.decorView) {
        getInputMethodManager()?.let { inputMethodManager ->
            view?.windowToken?.let {
                inputMethodManager.hideSoftInputFromWindow(it, 0)
            }
        }
    }

    // endregion Protected methods

    // region Private methods

    private fun getInputMethodManager(): InputMethodManager? = inputMethodManagerLazy.value

    // endregion Private methods

}
