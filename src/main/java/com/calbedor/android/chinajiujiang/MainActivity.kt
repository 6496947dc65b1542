/*
 * Hosts a web view that loads a fixed site. The back key first steps back through the page
 * history; on the first page it needs two presses within two seconds to exit.
 */
package com.calbedor.android.chinajiujiang

import android.content.Context
import android.content.Intent
import android.webkit.WebViewClient
import com.lordavex.toolkit.activity.BaseBindingActivity
import com.lordavex.toolkit.enumeration.StatusBar
import com.lordavex.toolkit.util.ToastUtils
import com.lordavex.toolkit.util.init
import com.calbedor.android.chinajiujiang.databinding.ActivityMainBinding

class MainActivity : BaseBindingActivity<ActivityMainBinding>(
    R.layout.activity_main,
    statusBar = StatusBar.DEFAULT_LIGHT
) {
    /**
     * Time of the last back press that showed the exit toast; starting at zero means the first
     * press always shows the toast.
     */
    private var first = 0L
    private var second = 0L

    override fun init() {
        binding.refreshWebView.webView.init()
        // A plain client keeps links opening inside this web view.
        binding.refreshWebView.webView.webViewClient = WebViewClient()
        binding.refreshWebView.webView.loadUrl("https://www.jiujiang.gov.cn/")
    }

    override fun onBackPressed() {
        if (binding.refreshWebView.webView.canGoBack()) binding.refreshWebView.webView.goBack()
        else {
            second = System.currentTimeMillis()
            // Example: toast shown at 10000 ms and a press at 11500 gives 1500, which is below
            // 2000, so the activity closes.
            if (second - first < 2000) super.onBackPressed()
            else {
                first = System.currentTimeMillis()
                ToastUtils.show(getString(R.string.toast_exit).format(getString(R.string.app_name)), true)
            }
        }
    }

    companion object {
        fun go(context: Context?) =
            context?.startActivity(Intent(context, MainActivity::class.java).apply {
                // Together these flags clear the old task and start a new one, so going back from
                // here does not return to the launch screen.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
    }

}
