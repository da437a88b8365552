package com.app.exchangestation.activity

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.adapter.ScoreRecordAdapter
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.model.ScoreRecord
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.util.toast
import com.jaeger.library.StatusBarUtil
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

/**
 * 积分明细：分页加载，列表到底时加载下一页
 */
class ScoreRecordActivity : BaseActivity() {

    private val recordList = mutableListOf<ScoreRecord>()
    private var pageNo = 1
    private var isLoading = false
    private var hasMore = true

    override fun initLayout(): Int {
        StatusBarUtil.setLightMode(this)
        return R.layout.activity_score_record
    }

    override fun initView(savedInstanceState: Bundle?) {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = ScoreRecordAdapter(this, R.layout.item_score_record, recordList)
        // Also called after each layout, so a page that does not fill the screen loads the next one
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (recordList.isNotEmpty() && layoutManager.findLastVisibleItemPosition() >= recordList.size - 1) {
                    loadScoreRecord()
                }
            }
        })
        loadScoreRecord()
    }

    private fun loadScoreRecord() {
        if (isLoading || !hasMore) return
        isLoading = true
        val jwt = CacheUtil.getString(this, "jwt")
        HttpUtil.getApiService().loadSignRecord(jwt ?: "", pageNo, PAGE_SIZE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onComplete() {
                }

                override fun onNext(t: ResponseBody) {
                    isLoading = false
                    val json = JSON.parseObject(t.string())
                    if (json.getIntValue("code") == 0) {
                        val list = JSON.parseArray(json.getString("data"), ScoreRecord::class.java)
                            ?: mutableListOf()
                        hasMore = list.size >= PAGE_SIZE
                        pageNo++
                        recordList.addAll(list)
                        findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                        findViewById<View>(R.id.tvEmpty).visibility =
                            if (recordList.isEmpty()) View.VISIBLE else View.GONE
                    } else {
                        toast(json.getString("msg"), this@ScoreRecordActivity)
                    }
                }

                override fun onError(e: Throwable) {
                    isLoading = false
                    if (e is HttpException) {
                        val error = e.response().errorBody()?.string()
                        toast(error, this@ScoreRecordActivity)
                    } else {
                        toast("似乎没网了，请检查您的网络设置", this@ScoreRecordActivity)
                    }
                }
            })
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
