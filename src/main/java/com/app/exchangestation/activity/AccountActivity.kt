/*
 * Displays the cached user's points and consecutive sign-in days, and shows zeros when no object
 * is cached under the "user" key. Tapping the points text opens the score record screen.
 */
package com.app.exchangestation.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.model.User
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.FastClickUtil

class AccountActivity : BaseActivity(), View.OnClickListener {

    override fun initLayout(): Int {
        return R.layout.activity_account
    }

    override fun initView(savedInstanceState: Bundle?) {
        val tvScore = findViewById<TextView>(R.id.tvScore)
        tvScore.setOnClickListener(this)

        val user = CacheUtil.getObject(this, "user", User::class.java)
        if (user != null) {
            tvScore.text = user.score.toString() + "积分"
            findViewById<TextView>(R.id.tvSignDays).text =
                "连续签到" + user.continueSign.toString() + "天"
        } else {
            tvScore.text = "0积分"
            findViewById<TextView>(R.id.tvSignDays).text = "连续签到0天"
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.tvScore) {
            // Taps that FastClickUtil reports as too quick are ignored, so repeated taps do not
            // stack several record screens.
            if (FastClickUtil.isFastClick()) {
                return
            }
            startActivity(Intent(this, ScoreRecordActivity::class.java))
        }
    }
}
