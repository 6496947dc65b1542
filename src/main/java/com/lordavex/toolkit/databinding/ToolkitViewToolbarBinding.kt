/*
 * Binds the toolkit_view_toolbar layout to its nine child views. inflate inflates the layout
 * through inflateBinding, which passes the new root to bind, and bind looks up each child by id
 * with require. The root is kept as a plain View with no cast, so the root's type does not matter.
 * A missing id throws a NullPointerException naming the first missing one, in the order the
 * constructor arguments are listed.
 */
package com.lordavex.toolkit.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.lordavex.toolkit.R

/**
 * View binding of layout toolkit_view_toolbar, written as the generator writes one.
 */
class ToolkitViewToolbarBinding private constructor(
    private val rootView: View,
    val toolkitViewToolbarIvBack: ImageView,
    val toolkitViewToolbarIvBg: ImageView,
    val toolkitViewToolbarIvEnd: ImageView,
    val toolkitViewToolbarIvTitle: ImageView,
    val toolkitViewToolbarRlBack: RelativeLayout,
    val toolkitViewToolbarRlEnd: RelativeLayout,
    val toolkitViewToolbarRlTitle: RelativeLayout,
    val toolkitViewToolbarTvEnd: TextView,
    val toolkitViewToolbarTvTitle: TextView
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ToolkitViewToolbarBinding =
            inflater.inflateBinding(R.layout.toolkit_view_toolbar, parent, attachToParent, ::bind)

        /**
         * Each require call takes its view type from the matching constructor parameter. An id
         * that points at a view of a different class therefore fails with a ClassCastException,
         * not the missing-view error.
         */
        @JvmStatic
        fun bind(rootView: View): ToolkitViewToolbarBinding = ToolkitViewToolbarBinding(
            rootView,
            rootView.require(R.id.toolkit_view_toolbar_iv_back),
            rootView.require(R.id.toolkit_view_toolbar_iv_bg),
            rootView.require(R.id.toolkit_view_toolbar_iv_end),
            rootView.require(R.id.toolkit_view_toolbar_iv_title),
            rootView.require(R.id.toolkit_view_toolbar_rl_back),
            rootView.require(R.id.toolkit_view_toolbar_rl_end),
            rootView.require(R.id.toolkit_view_toolbar_rl_title),
            rootView.require(R.id.toolkit_view_toolbar_tv_end),
            rootView.require(R.id.toolkit_view_toolbar_tv_title)
        )
    }
}
