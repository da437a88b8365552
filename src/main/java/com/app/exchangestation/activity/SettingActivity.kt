/*
 * Settings screen whose logout button asks for confirmation in a PromptDialog. Confirming clears
 * all cached data, opens LoginActivity, closes this screen and posts a CLOSE_MAIN_PAGE event on
 * the default EventBus.
 */
package com.app.exchangestation.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.dialog.PromptDialog
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.util.CacheUtil
import com.jaeger.library.StatusBarUtil

import kotlinx.android.synthetic.main.activity_setting.*

import org.greenrobot.eventbus.EventBus

class SettingActivity : BaseActivity() {
    override fun initLayout(): Int {
        // Light status bar mode is applied here, before the layout id is returned to the base
        // class.
        StatusBarUtil.setLightMode(this)
        return R.layout.activity_setting
    }

    override fun initView(savedInstanceState: Bundle?) {
        tvExitLogin.setOnClickListener {
            showExitLoginDialog()
        }
    }

    /**
     * 显示退出登录
     */
    private fun showExitLoginDialog() {
        val dialog = PromptDialog()
        // With cancel disabled the dialog closes only through its two buttons.
        dialog.isCancelable = false
        dialog.setTitle("提示")
        dialog.setCancel("取消")
        dialog.setConfirm("确定")
        dialog.setMessage("您确定要退出登录吗？")
        dialog.isCenterShowMessage(true)
        dialog.setCancelClickListener(View.OnClickListener { dialog.dismiss() })
        dialog.setConfirmClickListener(View.OnClickListener
        {
            CacheUtil.clearAllData(this)
            startActivity(Intent(this, LoginActivity::class.java))
            dialog.dismiss()
            finish()
            // The event carries no payload and is posted after finish, for any subscriber that
            // handles closing the main page.
            EventBus.getDefault().post(MessageEvent(MessageEvent.CLOSE_MAIN_PAGE, null))
        })
        dialog.show(this.supportFragmentManager, "exitLogin")
    }
}
