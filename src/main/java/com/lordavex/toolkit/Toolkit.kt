/*
 * Holds app-wide defaults in a companion object: initComponent stores the status bar style,
 * initUtil hands a context and log level to the toast and log helpers, and initClient configures
 * ApiClient and the success code that getSuccessfulCode reports.
 */
package com.lordavex.toolkit

import android.content.Context
import com.lordavex.toolkit.api.ApiClient
import com.lordavex.toolkit.enumeration.LogLevel
import com.lordavex.toolkit.enumeration.StatusBar
import com.lordavex.toolkit.util.LogUtils
import com.lordavex.toolkit.util.ToastUtils

/**
 * 据点，可以在启动项目时，设置全局的配置，或者说是默认的配置。
 */
class Toolkit {

    companion object {

        private const val DEFAULT_SUCCESSFUL_CODE = 200

        internal var statusBar = StatusBar.DEFAULT

        /**
         * Returns 200 until initClient stores another value.
         */
        fun getSuccessfulCode() = successfulCode
        private var successfulCode = DEFAULT_SUCCESSFUL_CODE


        fun initComponent(statusBar: StatusBar = StatusBar.DEFAULT) {
            this.statusBar = statusBar
        }

        fun initUtil(
            context: Context,
            level: LogLevel = LogLevel.NONE
        ) {
            ToastUtils.init(context)
            LogUtils.init(level)
        }

        fun initClient(
            baseUrl: String,
            timeOut: Long = 30,
            headers: Map<String, String> = emptyMap(),
            successfulCode: Int = DEFAULT_SUCCESSFUL_CODE
        ) {
            ApiClient.init(baseUrl, timeOut, headers)
            // Each initClient call overwrites this; omitting the argument resets it to 200.
            this.successfulCode = successfulCode
        }
    }
}
