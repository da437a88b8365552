/*
 * Shows the about screen, switching the status bar to light mode before supplying the layout and
 * then labeling the text with the installed app version.
 */
package com.app.exchangestation.activity

import android.os.Bundle
import android.widget.TextView
import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
import com.hzy.utils.AppUtil
import com.jaeger.library.StatusBarUtil

class AboutUsActivity : BaseActivity() {
    override fun initLayout(): Int {
        StatusBarUtil.setLightMode(this)
        return R.layout.activity_about_us
    }

    override fun initView(savedInstanceState: Bundle?) {
        val tvVersion = findViewById<TextView>(R.id.tvVersion)
        // The version name gets a leading V, so 1.2.0 displays as V1.2.0.
        tvVersion.text = "V" + AppUtil.getAppVersionName(this)
    }
}
