package com.app.exchangestation.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.app.exchangestation.util.ActivityUtil
import io.reactivex.disposables.CompositeDisposable

/**
 * Activity基类：initLayout()给出布局，initView()在布局设置后调用；
 * disposables里的请求在页面销毁时取消
 */
abstract class BaseActivity : AppCompatActivity() {

    protected val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityUtil.addActivity(this)
        setContentView(initLayout())
        initView(savedInstanceState)
    }

    override fun onDestroy() {
        disposables.dispose()
        ActivityUtil.removeActivity(this)
        super.onDestroy()
    }

    abstract fun initLayout(): Int

    abstract fun initView(savedInstanceState: Bundle?)
}
