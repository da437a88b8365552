package com.app.exchangestation.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.app.exchangestation.util.ActivityUtil

/**
 * Activity基类：initLayout()给出布局，initView()在布局设置后调用
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityUtil.addActivity(this)
        setContentView(initLayout())
        initView(savedInstanceState)
    }

    override fun onDestroy() {
        ActivityUtil.removeActivity(this)
        super.onDestroy()
    }

    abstract fun initLayout(): Int

    abstract fun initView(savedInstanceState: Bundle?)
}
