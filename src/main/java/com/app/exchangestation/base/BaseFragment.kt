package com.app.exchangestation.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable

/**
 * Fragment基类：initLayout()给出布局，initView()在视图创建后调用；
 * disposables里的请求在视图销毁时取消，视图重建时initView()重新发起
 */
abstract class BaseFragment : Fragment() {

    protected val disposables = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(initLayout(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    abstract fun initLayout(): Int

    abstract fun initView()
}
