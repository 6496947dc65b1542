/*
 * Binds the refresh_web_view layout. inflate passes the new root through inflateBinding to bind,
 * which casts the root to FrameLayout and finds the WebView by the web_view id.
 * ActivityMainBinding calls bind directly on the view with id refresh_web_view. That view must
 * therefore itself be a FrameLayout containing a web_view, or binding fails.
 */
package com.calbedor.android.chinajiujiang.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.calbedor.android.chinajiujiang.R
import com.lordavex.toolkit.databinding.inflateBinding
import com.lordavex.toolkit.databinding.require

/**
 * View binding of layout refresh_web_view, which activity_main includes; written as the generator
 * writes one.
 */
class RefreshWebViewBinding private constructor(
    private val rootView: FrameLayout,
    val webView: WebView
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): RefreshWebViewBinding =
            inflater.inflateBinding(R.layout.refresh_web_view, parent, attachToParent, ::bind)

        @JvmStatic
        fun bind(rootView: View): RefreshWebViewBinding = RefreshWebViewBinding(rootView as FrameLayout, rootView.require(R.id.web_view))
    }
}
