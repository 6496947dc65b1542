/*
 * Binds the activity_main layout. Both inflate overloads go through inflateBinding, which hands
 * the new root to bind. bind casts that root to FrameLayout and binds the included
 * refresh_web_view view into refreshWebView. A root of another type fails the cast, and a missing
 * include makes require throw a NullPointerException naming the id.
 */
package com.calbedor.android.chinajiujiang.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.calbedor.android.chinajiujiang.R
import com.lordavex.toolkit.databinding.inflateBinding
import com.lordavex.toolkit.databinding.require

/**
 * View binding of layout activity_main, written as the generator writes one.
 */
class ActivityMainBinding private constructor(
    private val rootView: FrameLayout,
    val refreshWebView: RefreshWebViewBinding
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        /**
         * Inflates with no parent and without attaching, so the caller must place getRoot() in a
         * view hierarchy itself.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityMainBinding =
            inflater.inflateBinding(R.layout.activity_main, parent, attachToParent, ::bind)

        @JvmStatic
        fun bind(rootView: View): ActivityMainBinding =
            ActivityMainBinding(rootView as FrameLayout, RefreshWebViewBinding.bind(rootView.require(R.id.refresh_web_view)))
    }
}
