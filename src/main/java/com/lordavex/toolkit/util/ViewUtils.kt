/*
 * Null-safe view extensions: throttled clicks, focusing an EditText, and configuring a WebView.
 */
package com.lordavex.toolkit.util

import android.view.View
import android.widget.EditText
import android.webkit.WebView
import com.lordavex.toolkit.enumeration.ScrollBar
import com.jakewharton.rxbinding4.view.clicks
import java.util.concurrent.TimeUnit

/**
 * @item view点击防抖
 */
fun View?.click(duration: Long = 1, onNext: () -> Unit) {
    if (this == null) return
    // throttleFirst passes the first click in each window of duration seconds and drops the rest,
    // so with the default of 1, a double tap runs onNext only once.
    clicks().throttleFirst(duration, TimeUnit.SECONDS).subscribe { onNext() }
}

fun EditText?.focus() {
    if (this == null) return
    isFocusable = true
    requestFocus()
    // Places the cursor after the existing text.
    setSelection(length())
}


fun WebView?.init(scrollBar: ScrollBar = ScrollBar.NONE) {
    if (this == null) return

    settings.apply {
        domStorageEnabled = true
        javaScriptCanOpenWindowsAutomatically = true
        javaScriptEnabled = true
        useWideViewPort = true
        loadWithOverviewMode = true
        setSupportZoom(false)
    }

    apply {
        // NONE matches neither check, so both scroll bars are turned off.
        isVerticalScrollBarEnabled = scrollBar == ScrollBar.BOTH || scrollBar == ScrollBar.VERTICAL
        isHorizontalScrollBarEnabled = scrollBar == ScrollBar.BOTH || scrollBar == ScrollBar.HORIZONTAL
    }
}
