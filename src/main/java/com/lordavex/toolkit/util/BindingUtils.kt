/*
 * Data-binding adapters that let layout XML attach a click listener through the view's click
 * extension, set an image resource, and load an image URL with Glide. Because requireAll is false,
 * loadUrl builds one RequestOptions from whichever optional attributes are bound and leaves Glide
 * defaults for the rest. Null views are ignored.
 */
package com.lordavex.toolkit.util

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.databinding.BindingAdapter
import com.lordavex.toolkit.enumeration.CacheStrategy
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

@BindingAdapter("onAntiClick")
fun View?.onAntiClick(onClickListener: View.OnClickListener) {
    this?.click {
        onClickListener.onClick(this)
    }
}

@BindingAdapter("imgSrc")
fun ImageView?.loadSrc(src: Int) {
    this?.setImageResource(src)
}

@BindingAdapter(value = ["url", "corner", "holder", "error", "cache"], requireAll = false)
fun ImageView?.loadUrl(
    url: String?,
    corner: Int? = null,
    holder: Drawable? = null,
    error: Drawable? = null,
    cache: CacheStrategy? = null
) {
    this?.let {
        val options = RequestOptions()
        holder?.let { options.placeholder(it) }
        error?.let { options.error(it) }
        // CenterCrop runs before RoundedCorners, so the corner radius, in pixels, rounds the
        // already cropped bitmap.
        corner?.let { options.transform(MultiTransformation(CenterCrop(), RoundedCorners(it))) }
        cache?.let {
            // NONE skips both caches, MEMORY keeps only the memory cache, and DISK keeps only the
            // disk cache.
            when (cache) {
                CacheStrategy.NONE -> options.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                CacheStrategy.MEMORY -> options.diskCacheStrategy(DiskCacheStrategy.NONE)
                CacheStrategy.DISK -> options.skipMemoryCache(true)
                else -> Unit
            }
        }
        Glide.with(it)
            .load(url)
            .apply(options)
            .into(it)
    }
}
