/*
 * Holds the log level, which starts as NONE until init replaces it.
 */
package com.lordavex.toolkit.util

import com.lordavex.toolkit.enumeration.LogLevel

/**
 * @item 日志工具
 */
object LogUtils {
    private var level = LogLevel.NONE

    internal fun init(level: LogLevel) {
        this.level = level
    }
}
