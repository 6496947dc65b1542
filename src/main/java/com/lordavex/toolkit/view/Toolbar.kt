/*
 * A title bar view that inflates its own layout into itself, reads its styled XML attributes once
 * during construction, and passes each value through property setters that update the bound child
 * views directly. The title and right-side slots each show either text or an image, and whichever
 * setter ran last decides which child is visible. The status bar height is read before the
 * attributes are applied, because the immersive style setter needs it for the title row's top
 * margin. Back and right-side taps go to optional lambdas, which the data binding adapters at the
 * end fill from View.OnClickListener values.
 */
package com.lordavex.toolkit.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.BindingAdapter
import com.lordavex.toolkit.R
import com.lordavex.toolkit.databinding.ToolkitViewToolbarBinding
import com.lordavex.toolkit.util.click
import com.lordavex.toolkit.util.toDp
import com.lordavex.toolkit.util.toPx

/**
 * 自定义标题栏控件
 */
class Toolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    //默认值
    private val defaultTextColor = Color.parseColor("#333333")

    //绑定RootView
    private val binding = ToolkitViewToolbarBinding.bind(View.inflate(context, R.layout.toolkit_view_toolbar, this))

    //状态栏样式
    var statusBarStyle: StatusBarStyle = StatusBarStyle.NORMAL
        set(value) {
            field = value
            with(binding.toolkitViewToolbarRlTitle.layoutParams as ConstraintLayout.LayoutParams) {
                // Immersive style pushes the title row down by the status bar height, which is
                // stored in dp and converted back with toPx. NORMAL resets the margin to 0.
                topMargin = if (value == StatusBarStyle.IMMERSIVE) statusBarHeight.toFloat().toPx(context) else 0
                // Reassigning layoutParams is what makes the view pick up the changed margin.
                // Editing the object alone would not trigger a new layout.
                binding.toolkitViewToolbarRlTitle.layoutParams = this
            }
        }

    //状态栏高度
    private var statusBarHeight: Int = 0

    //背景图resId
    var backgroundSrc: Int = DEFAULT_TITLE_BACKGROUND
        set(value) {
            field = value
            binding.toolkitViewToolbarIvBg.setImageResource(value)
        }

    //返回图标样式
    var backStyle: BackStyle = BackStyle.NORMAL
        set(value) {
            field = value
            binding.toolkitViewToolbarIvBack.setImageResource(if (value == BackStyle.NORMAL) R.mipmap.toolkit_ic_back else R.mipmap.toolkit_ic_back_bold)
        }

    //标题文字字符串
    var titleText: String
        get() = binding.toolkitViewToolbarTvTitle.text.toString()
        set(value) {
            // Text and image share the title slot, so showing the text hides the image.
            binding.toolkitViewToolbarIvTitle.visibility = View.GONE
            binding.toolkitViewToolbarTvTitle.visibility = View.VISIBLE
            binding.toolkitViewToolbarTvTitle.text = value
        }

    //标题文字大小(Dp)
    var titleTextSize: Int
        get() = binding.toolkitViewToolbarTvTitle.textSize.toInt().toDp(context).toInt()
        set(value) {
            binding.toolkitViewToolbarTvTitle.textSize = value.toFloat()
        }

    //标题文字颜色
    var titleTextColor: Int = defaultTextColor
        set(value) {
            field = value
            binding.toolkitViewToolbarTvTitle.setTextColor(value)
        }

    //标题图标资源Id
    var titleSrc: Int = DEFAULT_TITLE_SRC
        set(value) {
            field = value
            binding.toolkitViewToolbarTvTitle.visibility = View.GONE
            binding.toolkitViewToolbarIvTitle.visibility = View.VISIBLE
            binding.toolkitViewToolbarIvTitle.setImageResource(value)
        }

    //右侧标志文字
    var endText: String
        get() = binding.toolkitViewToolbarTvEnd.text.toString()
        set(value) {
            binding.toolkitViewToolbarIvEnd.visibility = View.GONE
            binding.toolkitViewToolbarTvEnd.visibility = View.VISIBLE
            binding.toolkitViewToolbarTvEnd.text = value
        }

    //右侧标志大小(Dp)
    var endTextSize: Int
        get() = binding.toolkitViewToolbarTvEnd.textSize.toInt().toDp(context).toInt()
        set(value) {
            binding.toolkitViewToolbarTvEnd.textSize = value.toFloat()
        }

    //右侧标志文字颜色
    var endTextColor: Int = defaultTextColor
        set(value) {
            field = value
            binding.toolkitViewToolbarTvEnd.setTextColor(value)
        }

    //右侧标志ResId
    var endSrc: Int = DEFAULT_END_SRC
        set(value) {
            field = value
            binding.toolkitViewToolbarTvEnd.visibility = View.GONE
            binding.toolkitViewToolbarIvEnd.visibility = View.VISIBLE
            binding.toolkitViewToolbarIvEnd.setImageResource(value)
        }

    //返回
    private lateinit var onBackClickListener: () -> Unit

    //点击右侧
    private lateinit var onEndClickListener: () -> Unit

    init {
        //获取状态栏高度
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the platform has no such dimen. The height then stays 0,
        // and immersive style adds no margin.
        if (resourceId > 0) {
            statusBarHeight = context.resources.getDimensionPixelSize(resourceId).toDp(context).toInt()
        }

        //获取自定义属性
        with(context.obtainStyledAttributes(attrs, R.styleable.Toolbar)) {
            // The attribute's int is used as an ordinal: 0 means NORMAL and 1 means IMMERSIVE.
            statusBarStyle = StatusBarStyle.values()[getInt(R.styleable.Toolbar_toolkit_statusBarStyle, StatusBarStyle.NORMAL.ordinal)]
            backgroundSrc = getResourceId(R.styleable.Toolbar_toolkit_backgroundSrc, DEFAULT_TITLE_BACKGROUND)
            // Any exception, such as an ordinal of 2 indexing past BOLD, falls back to NORMAL.
            backStyle = try {
                BackStyle.values()[getInt(R.styleable.Toolbar_toolkit_backStyle, BackStyle.NORMAL.ordinal)]
            } catch (e: Exception) {
                BackStyle.NORMAL
            }

            getString(R.styleable.Toolbar_toolkit_titleText).orEmpty().run {
                val src = getResourceId(R.styleable.Toolbar_toolkit_titleSrc, DEFAULT_TITLE_SRC)
                // Text wins over the image. With no titleText, the titleSrc setter runs even when
                // src is the default 0, so the image view is the one shown.
                if (isEmpty()) titleSrc = src else titleText = this
            }
            // The 18 default goes through toPx and then back through toDp, so both an XML
            // dimension and the default reach the setter as an Int in dp.
            titleTextSize = getDimensionPixelSize(R.styleable.Toolbar_toolkit_titleTextSize, DEFAULT_TITLE_TEXT_SIZE.toFloat().toPx(context)).toDp(context).toInt()
            titleTextColor = getColor(R.styleable.Toolbar_toolkit_titleTextColor, defaultTextColor)

            getString(R.styleable.Toolbar_toolkit_endText).orEmpty().run {
                val src = getResourceId(R.styleable.Toolbar_toolkit_endSrc, DEFAULT_END_SRC)
                if (isEmpty()) endSrc = src else endText = this
            }
            endTextSize = getDimensionPixelSize(R.styleable.Toolbar_toolkit_endTextSize, DEFAULT_END_TEXT_SIZE.toFloat().toPx(context)).toDp(context).toInt()
            endTextColor = getColor(R.styleable.Toolbar_toolkit_endTextColor, defaultTextColor)

            // Recycling comes after every read, because the TypedArray must not be used once it is
            // released.
            recycle()
        }

        //点击返回
        binding.toolkitViewToolbarRlBack.click {
            // Taps before setOnBackClickListener are ignored rather than touching an uninitialized
            // lateinit.
            if (::onBackClickListener.isInitialized) onBackClickListener()
        }

        //点击右侧
        binding.toolkitViewToolbarRlEnd.click {
            // A tap is forwarded only when the slot holds text or a nonzero image id. With no end
            // attributes, endText is empty and endSrc is 0, so taps do nothing even if a listener
            // is set.
            if ((endText.isNotEmpty() || endSrc != 0) && ::onEndClickListener.isInitialized) onEndClickListener()
        }
    }

    //设置返回监听
    fun setOnBackClickListener(onBackClickListener: () -> Unit) {
        // Each call replaces the previous listener. Only one is kept.
        this.onBackClickListener = onBackClickListener
    }

    //设置右侧点击监听
    fun setOnEndClickListener(onEndClickListener: () -> Unit) {
        this.onEndClickListener = onEndClickListener
    }

    //状态栏样式
    enum class StatusBarStyle {
        NORMAL,
        IMMERSIVE
    }

    //返回样式
    enum class BackStyle {
        NORMAL,
        BOLD
    }

    /**
     * 伴生
     */
    companion object {
        private const val DEFAULT_TITLE_SRC = 0
        private const val DEFAULT_END_SRC = 0
        private const val DEFAULT_TITLE_TEXT_SIZE = 18
        private const val DEFAULT_END_TEXT_SIZE = 16
        private const val DEFAULT_TITLE_BACKGROUND = 0
    }
}

/**
 * Adapter
 */

//设置标题栏文字
@BindingAdapter("titleText")
fun Toolbar.setTitleText(title: String) {
    this.titleText = title
}

//标题栏返回监听
@BindingAdapter("onBackClick")
fun Toolbar.onBackClick(listener: View.OnClickListener) {
    // The toolbar itself, not the inner back area, is passed as the clicked view.
    setOnBackClickListener { listener.onClick(this) }
}

//标题栏右侧监听
@BindingAdapter("onEndClick")
fun Toolbar.onEndClick(listener: View.OnClickListener) {
    // The forwarded click still goes through the text-or-image check in init.
    setOnEndClickListener { listener.onClick(this) }
}
