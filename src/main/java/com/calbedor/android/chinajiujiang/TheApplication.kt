/*
 * Initializes the toolkit utilities with the application context when the app process starts.
 */
package com.calbedor.android.chinajiujiang

import android.app.Application
import com.lordavex.toolkit.Toolkit

class TheApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Toolkit.initUtil(this)
    }

}
