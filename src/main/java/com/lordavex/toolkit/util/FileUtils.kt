/*
 * Path-string and Context extensions for hashing file content, formatting byte counts, splitting a
 * file into fixed-size blocks, measuring and recursively deleting files, clearing app caches,
 * launching an APK install and mapping extensions to MIME types. getBlockCount and getBlock must
 * use the same partSize so block indices line up. clearCache builds on delete, and null or empty
 * paths return neutral results.
 */
package com.lordavex.toolkit.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Streams the file in 1 KB chunks into the digest, feeding only the len bytes actually read.
 */
fun String?.toMD5(): String {
    if (this.isNullOrEmpty())
        return ""
    val digest = MessageDigest.getInstance("MD5")
    val buffer = ByteArray(1024)
    val file = File(this)
    val inputStream = FileInputStream(file)
    var len = 0
    while (inputStream.read(buffer).also { len = it } != -1) {
        digest.update(buffer, 0, len)
    }
    inputStream.close()
    // BigInteger hex drops leading zeros, so they are padded back to 32 characters.
    return BigInteger(1, digest.digest()).toString(16).padStart(32, '0')
}

/**
 * Long类型转换为合适的单位
 * @param decimal 小数位
 * */
fun Long.getUnit(decimal: Int = 2): String {
    // Steps are 1024-based: 1536 bytes gives kb 1.5, which prints "1.50KB", and 3,145,728 bytes
    // gives kb 3072, which prints "3.00MB".
    return when {
        this <= 0 -> "0KB"
        else -> {
            val kb = this / 1024.0
            val mb = kb / 1024
            when {
                mb >= 1024 -> String.format("%.${decimal}fGB", mb / 1024)
                kb >= 1024 -> String.format("%.${decimal}fMB", mb)
                else -> String.format("%.${decimal}fKB", kb)
            }
        }
    }
}

/**
 * 通过文件路径获取块数量
 * @param partSize 块大小(默认5M)
 * */
fun String?.getBlockCount(partSize: Long = 5 * 1024 * 1024): Int {
    if (this.isNullOrEmpty())
        return 0
    val file = File(this)
    // 文件总大小
    val size = file.length()
    // 数据块数量
    var count = size / partSize
    // Rounds up for a trailing partial block, so a 12 MB file with 5 MB parts gives 2 + 1 = 3
    // blocks.
    if (size % partSize != 0L) {
        count += 1
    }
    return count.toInt()
}

/**
 * 读取指定位置的数据块，失败时返回空数组
 * @param position 块序号
 * @param partSize 块大小(默认5M)
 * */
fun String?.getBlock(position: Int, partSize: Long = 5 * 1024 * 1024): ByteArray {
    if (this.isNullOrEmpty())
        return byteArrayOf()
    val file = File(this)
    try {
        val skip = position * partSize
        // The last block is cut to the remaining bytes: for 12 MB with 5 MB parts, position 2
        // skips 10 MB and reads 2 MB.
        val size =
            (if (partSize >= file.length() - skip) (file.length() - skip) else partSize).toInt()
        val buffer = ByteArray(size)
        val inputStream = FileInputStream(file)
        inputStream.skip(skip)
        inputStream.read(buffer)
        inputStream.close()
        return buffer
    } catch (e: Exception) {
        return byteArrayOf()
    }
}

fun String?.getSize(): Long {
    if (this.isNullOrEmpty())
        return 0L
    val file = File(this)
    return if (file.isFile)
        file.length()
    else {
        var size = 0L
        // A directory whose listFiles returns null counts as 0.
        val files = file.listFiles() ?: arrayOf()
        files.forEach {
            size += it.path.getSize()
        }
        size
    }
}

fun String?.delete(): Boolean {
    if (this.isNullOrEmpty())
        return true
    val file = File(this)
    // Children go first because File.delete fails on a non-empty directory, and the first failing
    // child returns false.
    if (file.isDirectory) {
        val files = file.listFiles() ?: arrayOf()
        files.forEach {
            if (!it.path.delete())
                return false
        }
    }
    return file.delete()
}

/**
 * 获取缓存大小
 * */
fun Context.getCacheSize(): Long {
    return cacheDir.path
        .getSize() + externalCacheDir?.path.getSize()
}

/**
 * 清除缓存
 * @param onNext 清除结果
 * */
fun Context.clearCache(onNext: (Boolean) -> Unit) {
    // GlobalScope's default dispatcher keeps the deletion off the caller's thread.
    GlobalScope.launch {
        val cacheDeleted = cacheDir.path.delete()
        // A null externalCacheDir yields a null path, which delete treats as success.
        val externalCacheDeleted = externalCacheDir?.path.delete()
        // 切换到主线程
        Handler(Looper.getMainLooper()).post { onNext(cacheDeleted && externalCacheDeleted) }
    }
}

/**
 * 安装APK
 * @receiver apk文件路径
 * @param context 上下文
 * @param authority 文件共享路径
 * */
fun String?.install(context: Context?, authority: String) {
    if (this.isNullOrEmpty() || context == null) return
    // 文件
    val file = File(this)
    val intent = Intent(Intent.ACTION_VIEW)
    // From Android N a FileProvider content URI is used, so authority must match a provider the
    // app declares.
    val uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        Uri.fromFile(file)
    } else {
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        FileProvider.getUriForFile(context, authority, file)
    }
    context.grantUriPermission(context.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.setDataAndType(uri, "application/vnd.android.package-archive")
    context.startActivity(intent)
}

/**
 * 获取文件mime类型
 * @return mime类型字符串
 * */
fun String?.getMime(): String {
    if (this.isNullOrEmpty())
        return "*/*"
    val index = this.lastIndexOf(".")
    // 无后缀名
    if (index < 0)
        return "*/*"
    val suffix = this.substring(index)
    return when (suffix) {
        // audio文件
        ".aac", ".wav" -> "audio/${suffix.substring(1)}"
        ".mid" -> "audio/midi"
        ".midi" -> "audio/x-midi"
        ".mp3" -> "audio/mpeg"
        ".oga" -> "audio/ogg"
        // video文件
        ".mp4", ".mpeg", ".webm" -> "video/${suffix.substring(1)}"
        ".avi" -> "video/x-msvideo"
        ".ogv" -> "video/ogg"
        // image文件
        ".bmp", ".gif", ".png", ".jpeg", ".tiff", ".webp" -> "image/${suffix.substring(1)}"
        ".ico" -> "image/vnd.microsoft.icon"
        ".jpg" -> "image/jpeg"
        ".svg" -> "image/svg+xml"
        ".tif" -> "image/tiff"
        // 未知类型
        else -> "*/*"
    }
}
