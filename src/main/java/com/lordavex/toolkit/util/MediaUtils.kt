/*
 * Builds a PictureSelector gallery request from settings chained through the setters, runs it, and
 * hands the picks back as Media objects. Each setter only stores a value and returns the same
 * instance, so forResult must come last: it reads the type, limit and crop flags when it is
 * called. A non-null fragment takes precedence over the activity when creating the selector.
 * Cropping switches on single selection and its own crop options, and the circle flag changes them
 * further.
 */
package com.lordavex.toolkit.util

import android.app.Activity
import android.graphics.Color
import androidx.fragment.app.Fragment
import com.lordavex.toolkit.R
import com.lordavex.toolkit.data.Media
import com.lordavex.toolkit.enumeration.MediaType
import com.lordavex.toolkit.other.GlideEngine
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.yalantis.ucrop.view.OverlayView

/**
 * @item 图片视频选择器
 */
class MediaUtils(private val fragment: Fragment? = null, private val activity: Activity? = fragment?.activity) {
    private var type = MediaType.BOTH
    private var max = 1
    private var isCrop = false
    private var isCircle = false

    fun setType(type: MediaType): MediaUtils {
        this.type = type
        return this
    }

    fun setMax(max: Int): MediaUtils {
        // Values below 1 are ignored, so the previous limit (default 1) stays.
        if (max < 1) return this
        this.max = max
        return this
    }

    fun setCrop(isCrop: Boolean): MediaUtils {
        this.isCrop = isCrop
        return this
    }

    fun setCircle(isCircle: Boolean): MediaUtils {
        this.isCircle = isCircle
        return this
    }

    fun forResult(onCancel: () -> Unit = {}, onResult: (MutableList<Media>) -> Unit) {
        val selector = if (fragment == null) PictureSelector.create(activity) else PictureSelector.create(fragment)

        // Cropping forces a single pick, so a limit of 9 with crop enabled still allows only 1.
        val selectMax = if (isCrop) 1 else max
        // Any MediaType outside these three returns without opening the gallery, and neither
        // callback is called.
        val chooseMode = when (type) {
            MediaType.IMG -> PictureMimeType.ofImage()
            MediaType.VIDEO -> PictureMimeType.ofVideo()
            MediaType.BOTH -> PictureMimeType.ofAll()
            else -> return
        }
        val model = selector.openGallery(chooseMode)
        // Images and videos may be mixed, and the same limit applies to videos.
        model.isWithVideoImage(true)
        model.maxSelectNum(selectMax)
        model.maxVideoSelectNum(selectMax)
        model.imageEngine(GlideEngine())
        // A single pick uses single-selection mode, while multiple picks keep the default mode and
        // apply the WeChat-style theme.
        when (selectMax) {
            1 -> model.selectionMode(PictureConfig.SINGLE)
            else -> model.theme(R.style.picture_WeChat_style)
        }

        if (isCrop) {
            model.isEnableCrop(true)
            // 圆形裁剪时关闭自由裁剪
            model.freeStyleCropMode(if (isCircle) OverlayView.FREESTYLE_CROP_MODE_DISABLE else OverlayView.FREESTYLE_CROP_MODE_ENABLE)
            model.rotateEnabled(false)
            // Circular crops hide the bottom controls and rely on the fixed square ratio and
            // circular dimmed layer instead of a frame or grid.
            model.hideBottomControls(isCircle)
            if (isCircle) {
                model.withAspectRatio(1, 1)
                model.circleDimmedLayer(true)
                model.showCropFrame(false)
                model.showCropGrid(false)
                model.setCropDimmedColor(Color.parseColor("#60000000"))
            }
        }

        model.forResult(object : OnResultCallbackListener<LocalMedia?> {
            /**
             * @param result 已选择
             */
            override fun onResult(result: MutableList<LocalMedia?>?) {
                // A null result yields an empty list, and a cropped item reports its cut path
                // instead of its real path.
                onResult(mutableListOf<Media>().apply {
                    result?.forEach {
                        add(
                            Media(
                                path = if (it!!.isCut) it.cutPath else it.realPath,
                                name = it.fileName,
                                mimeType = it.mimeType,
                                size = it.size,
                                width = it.width,
                                height = it.height,
                                duration = it.duration
                            )
                        )
                    }
                })
            }

            /**
             * 取消选择
             */
            override fun onCancel() = onCancel()
        })
    }
}
