package com.lordavex.toolkit.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * The view with this id, or the generator's NullPointerException naming the missing id; shared by
 * the hand-written view bindings.
 */
internal fun <T : View> View.require(id: Int): T = findViewById(id)
    ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))

/**
 * Inflates the layout, adds it to parent when asked, and binds it: the body of every binding's
 * inflate(LayoutInflater, ViewGroup, boolean).
 */
internal fun <B> LayoutInflater.inflateBinding(layout: Int, parent: ViewGroup?, attachToParent: Boolean, bind: (View) -> B): B {
    val root = inflate(layout, parent, false)
    if (attachToParent) parent?.addView(root)
    return bind(root)
}
