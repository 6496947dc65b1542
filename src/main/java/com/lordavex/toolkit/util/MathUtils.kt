package com.lordavex.toolkit.util

import android.content.Context

/**
 * px转dp
 * */
fun Int.toDp(context: Context): Float =
    if (this > 0) this / context.resources.displayMetrics.density + 0.5f else 0f

/**
 * dp -> px
 * */
fun Float.toPx(context: Context): Int =
    if (this > 0) (this * context.resources.displayMetrics.density + 0.5f).toInt() else 0
