/*
 * Shows a full-screen launch screen and opens the main screen three seconds later.
 */
package com.calbedor.android.chinajiujiang

import android.os.Handler
import android.os.Looper
import com.lordavex.toolkit.activity.BaseActivity
import com.lordavex.toolkit.enumeration.StatusBar

class LauncherActivity : BaseActivity(statusBar = StatusBar.FULL) {

    override fun init() {
        Handler(Looper.getMainLooper()).postDelayed({
            // Skips navigation if the activity stopped being active during the delay.
            if (!isActive) return@postDelayed
            MainActivity.go(this)
        }, 3000)
    }

}
