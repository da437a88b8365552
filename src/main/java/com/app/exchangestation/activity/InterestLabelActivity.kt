/*
 * Lets the user pick interest labels and save them to the server. initView starts loading the
 * label list with the cached jwt and wires the save button. The load fills the LabelsView with
 * label names and pre-selects the entries the server marks as checked, by index. Saving collects
 * the ids of the selected labels, shows a loading dialog held in the dialog field, and posts the
 * ids. On code 0 it broadcasts REFRESH_HOME_DATA, shows a success toast and finishes; otherwise it
 * shows the server's msg text. Both requests run on the io scheduler and report on the main
 * thread.
 */
package com.app.exchangestation.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.model.InterestLabel
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.util.toast
import com.donkingliang.labels.LabelsView
import com.hzy.views.loading.LoadingDialog
import com.jaeger.library.StatusBarUtil
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus

class InterestLabelActivity : BaseActivity() {

    /**
     * The dialog is held as a field so the anonymous observer can dismiss it, and each save
     * replaces it with a new dialog.
     */
    private var dialog: LoadingDialog? = null

    override fun initLayout(): Int {
        StatusBarUtil.setLightMode(this)
        return R.layout.activity_interest_label
    }

    override fun initView(savedInstanceState: Bundle?) {
        loadInterestLabels()
        // Each tap runs updateInterestLabels directly, with no fast-click filter applied here.
        findViewById<TextView>(R.id.tvSave).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                updateInterestLabels()
            }
        })
    }

    private fun updateInterestLabels() {
        val labelsView = findViewById<LabelsView>(R.id.labels)
        val selectLabels = labelsView.getSelectLabelDatas<InterestLabel>()
        // A null result and an empty selection are treated alike: the user is prompted and nothing
        // is sent.
        if (selectLabels == null || selectLabels.isEmpty()) {
            toast("请先选择标签", this)
            return
        }
        // Only ids go to the server, and the list is typed String?, so a label without an id is
        // still added as null.
        val list = ArrayList<String?>()
        for (label in selectLabels) {
            list.add(label.id)
        }
        val jwt = CacheUtil.getString(this, "jwt")

        dialog =
            LoadingDialog.Builder(this).cancelOutside(false).setMessage("保存中...").create()
        dialog?.show()
        // An absent jwt is sent as an empty string.
        HttpUtil.getApiService().updateInterestLabels(jwt ?: "", list)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onComplete() {
                }

                override fun onNext(t: ResponseBody) {
                    dialog?.dismiss()
                    val json = JSON.parseObject(t.string())
                    if (json.getIntValue("code") == 0) {
                        // Posts REFRESH_HOME_DATA with no payload to EventBus subscribers before
                        // this screen finishes.
                        EventBus.getDefault().post(MessageEvent(MessageEvent.REFRESH_HOME_DATA, null))
                        toast("保存成功", this@InterestLabelActivity)
                        finish()
                    } else {
                        // Unlike the feedback screen, the error text here is read from the msg
                        // field.
                        val msg = json.getString("msg")
                        toast(msg, this@InterestLabelActivity)
                    }
                }

                override fun onError(e: Throwable) {
                    dialog?.dismiss()
                    if (e is HttpException) {
                        val error = e.response().errorBody()
                        val errorText = error?.string()
                        toast(errorText!!, this@InterestLabelActivity)
                    } else {
                        toast("似乎没网了，请检查您的网络设置", this@InterestLabelActivity)
                    }
                }
            })
    }

    private fun loadInterestLabels() {
        val jwt = CacheUtil.getString(this, "jwt")
        HttpUtil.getApiService().loadInterestLabels(jwt ?: "").subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onComplete() {
                }

                override fun onNext(t: ResponseBody) {
                    val json = JSON.parseObject(t.string())
                    // Only code 0 is parsed as data; any other code shows the msg field and leaves
                    // the labels untouched.
                    when (json.getIntValue("code")) {
                        0 -> {
                            // The data field holds a JSON array string that is parsed into
                            // InterestLabel objects.
                            val list =
                                JSON.parseArray(json.getString("data"), InterestLabel::class.java)
                            findViewById<LabelsView>(R.id.labels).setLabels(list,
                                object : LabelsView.LabelTextProvider<InterestLabel?> {
                                    override fun getLabelText(
                                        label: TextView?,
                                        position: Int,
                                        data: InterestLabel?
                                    ): CharSequence {
                                        // A label with no data or no name displays as empty text.
                                        return data?.name ?: ""
                                    }
                                })
                            // Pre-select the labels the server marks as checked
                            val selects = ArrayList<Int>()
                            // Selection is by position, so the indices must match the list order
                            // passed to setLabels. For example, checked flags false, true, true
                            // give selects [1, 2].
                            for (i in 0 until list.size) {
                                val labelInfo = list[i]
                                if (labelInfo.checked) {
                                    selects.add(i)
                                }
                            }
                            findViewById<LabelsView>(R.id.labels).setSelects(selects)
                        }
                        else -> {
                            val msg = json.getString("msg")
                            toast(msg, this@InterestLabelActivity)
                        }
                    }
                }

                // The load path has no dialog to dismiss. HTTP errors show the error body, and
                // other failures show a connectivity toast.
                override fun onError(e: Throwable) {
                    if (e is HttpException) {
                        val error = e.response().errorBody()
                        val errorText = error?.string()
                        toast(errorText!!, this@InterestLabelActivity)
                    } else {
                        toast("似乎没网了，请检查您的网络设置", this@InterestLabelActivity)
                    }
                }
            })
    }
}
