/*
 * Shows short or long toasts through a singleton that holds a Context; init must run before any
 * toast is shown.
 */
package com.lordavex.toolkit.util

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast

/**
 * @item Toast弹窗工具
 */
@SuppressLint("StaticFieldLeak")
object ToastUtils {
    private const val TAG = "ToastUtils"
    private lateinit var context: Context
    private val exception = UninitializedPropertyAccessException("${TAG}未初始化")

    internal fun init(context: Context) {
        this.context = context
    }

    fun show(msg: String?, isLong: Boolean = false) {
        msg.showToast(isLong)
    }

    fun String?.showToast(isLong: Boolean = false) {
        if (isNullOrEmpty()) return
        // Null or empty text returns first, so only real messages can throw the prepared
        // exception.
        if (!this@ToastUtils::context.isInitialized) throw exception
        Toast.makeText(context, this, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }
}
