/*
 * Shows a daily sign-in screen that marks the days the user has already signed in on a
 * multi-select calendar and lets them sign in for today. The page first sets the button state from
 * the cached "user" object, then configures the calendar, then fetches the sign record from the
 * server. After a successful sign-in, the cached user is updated and the button is disabled. The
 * record is then fetched again to redraw the calendar marks, and an event bus message is posted.
 * Both requests send the cached "jwt", or an empty string if none is cached.
 */
package com.app.exchangestation.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.model.SignRecord
import com.app.exchangestation.model.User
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.util.centerShowWithGreyBg
import com.app.exchangestation.util.toast
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.hzy.views.loading.LoadingDialog
import com.jaeger.library.StatusBarUtil
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import java.text.SimpleDateFormat

/**
 * The three multi-select callbacks are left empty, so the calendar is only used to display marks
 * set from code, not to react to the user's selections.
 */
class SignCenterActivity : BaseActivity(),View.OnClickListener,CalendarView.OnCalendarMultiSelectListener,CalendarView.OnMonthChangeListener{
    override fun onCalendarMultiSelect(calendar: Calendar?, curSize: Int, maxSize: Int) {

    }

    override fun onCalendarMultiSelectOutOfRange(calendar: Calendar?) {

    }

    override fun onMultiSelectOutOfSize(calendar: Calendar?, maxSize: Int) {

    }
    /**
     * A new dialog is built on each signIn call; it is dismissed in both onNext and onError so it
     * never stays on screen after a response.
     */
    private var mLoadingDialog: LoadingDialog?=null
    /**
     * initCalendar runs before getSignRecord, so the range, listeners and size limit are in place
     * before the response puts the signed days onto the calendar.
     */
    override fun initView(bundle: Bundle?) {
        "持续签到3、7、15、30天分别有额外奖励积分哦~".toast(this,Toast.LENGTH_LONG)
        StatusBarUtil.setTranslucentForImageView(this,0,null)
        findViewById<TextView>(R.id.tvSignRightNow).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivPre).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivNext).setOnClickListener(this)
        CacheUtil.getObject(this,"user",User::class.java)?.let {
            updateSignInStatus(it.hasSignToday)
        }
        initCalendar()
        getSignRecord()
    }

    private fun getSignRecord() {
        val jwt=CacheUtil.getString(this,"jwt")
        HttpUtil.getApiService().signRecord(jwt?:"").subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :Observer<ResponseBody>{
                override fun onSubscribe(d: Disposable) {

                }

                // A "code" of 0 means success. Any other code shows the server's "msg" text as a
                // toast.
                override fun onNext(t: ResponseBody) {
                    var result = JSON.parseObject(t.string())
                    if(result.getIntValue("code")==0){
                        var record= JSON.parseObject(result.getString("data"),SignRecord::class.java)
                        record?.let {
                            // Clearing first means days dropped from the record are unmarked, and
                            // the re-fetch after signing in does not pile marks on top of the old
                            // ones.
                            findViewById<CalendarView>(R.id.calendarView).clearMultiSelect()
                            findViewById<CalendarView>(R.id.calendarView).putMultiSelect(*parseCalendar(record).toTypedArray())
                        }
                    }else{
                        val msg=result.getString("msg")
                        msg.toast(this@SignCenterActivity)
                    }
                }

                override fun onError(e: Throwable) {

                    // For HTTP error statuses, the raw error body text is shown as the toast.
                    // Other failures, such as having no connection, get a fixed network hint
                    // instead.
                    if(e is HttpException){
                        val msg=e.response().errorBody()?.string()
                        msg!!.toast(this@SignCenterActivity)
                    }else{
                        "似乎没网了，请检查您的网络设置".toast(this@SignCenterActivity)
                    }
                }

                override fun onComplete() {

                }
            })
    }

    private fun initCalendar() {
        findViewById<CalendarView>(R.id.calendarView).setOnCalendarMultiSelectListener(this);
        findViewById<CalendarView>(R.id.calendarView).setOnMonthChangeListener(this)
        // With no practical size limit, every signed day in the record can be marked, however many
        // there are.
        findViewById<CalendarView>(R.id.calendarView).setMaxMultiSelectSize(Int.MAX_VALUE)
        // The header is "year.month" with no zero padding, so month 3 shows as ".3". onMonthChange
        // keeps the same format.
        findViewById<TextView>(R.id.tvYearMonth).text="${findViewById<CalendarView>(R.id.calendarView).curYear}.${findViewById<CalendarView>(R.id.calendarView).curMonth}"
        // The range runs from the first day of 2020 up to today, so the user cannot page into
        // future months.
        findViewById<CalendarView>(R.id.calendarView).setRange(2020,1,1,findViewById<CalendarView>(R.id.calendarView).curYear,findViewById<CalendarView>(R.id.calendarView).curMonth,findViewById<CalendarView>(R.id.calendarView).curDay)
        // Posting delays scrollToCurrent until the view has been laid out and is ready to scroll.
        findViewById<CalendarView>(R.id.calendarView).post(object:Runnable{
            override fun run() {
                findViewById<CalendarView>(R.id.calendarView).scrollToCurrent()
            }
        })

    }

    /**
     * Turns each "yyyy-MM-dd" string in the record into a calendar-view day in the same order.
     */
    private fun parseCalendar(record: SignRecord):MutableList<Calendar> {
        val sdf=SimpleDateFormat("yyyy-MM-dd")
        return record.days.map {
            val date=sdf.parse(it)
            Calendar().apply {
                    val c=java.util.Calendar.getInstance()
                    c.time=date
                    year=c.get(java.util.Calendar.YEAR)
                    // java.util.Calendar months start at 0, while the calendar view's months start
                    // at 1. For example, "-03-" parses to MONTH 2 and is stored as 3.
                    month=c.get(java.util.Calendar.MONTH)+1
                    day=c.get(java.util.Calendar.DAY_OF_MONTH)
            }
        }.toMutableList()
    }

    override fun onClick(v: View?) {
       when(v?.id){
           R.id.ivPre->{
            findViewById<CalendarView>(R.id.calendarView).scrollToPre()
           }
           R.id.ivNext->{
            findViewById<CalendarView>(R.id.calendarView).scrollToNext()
           }
           // Signing in is only attempted when a cached user exists and has not signed in today.
           // This mirrors the clickable flag that updateSignInStatus sets.
           R.id.tvSignRightNow->{
               CacheUtil.getObject(this,"user",User::class.java)?.let {
                   if(!it.hasSignToday){
                       signIn()
                   }
               }
           }
       }
    }

    private fun signIn() {
        val jwt=CacheUtil.getString(this,"jwt")
        mLoadingDialog= LoadingDialog.Builder(this)
            .cancelOutside(false)
            .setMessage("签到中...")
            .create()
        mLoadingDialog!!.show()
        HttpUtil.getApiService().signIn(jwt?:"").subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :Observer<ResponseBody>{
                override fun onSubscribe(d: Disposable) {

                }
                override fun onNext(t: ResponseBody) {
                    mLoadingDialog?.dismiss()
                    val result = JSON.parseObject(t.string())
                    if(result.getIntValue("code")==0){
                        // fastjson's getIntValue returns 0 for missing keys, so an absent
                        // innerLink is treated as an outside link.
                        val data=JSON.parseObject(result.getString("data"))
                        val continueSign=data.getIntValue("continueSign")
                        val score=data.getIntValue("score")
                        val sumScore=data.getIntValue("sumScore")
                        val adUrl=data.getString("adUrl")
                        val innerLink=data.getIntValue("innerLink")
                        // Shows the points earned by this sign-in, for example "+5" followed by
                        // the points label.
                        centerShowWithGreyBg(this@SignCenterActivity, "+${score}积分")
                        val user=CacheUtil.getObject(this@SignCenterActivity,"user",User::class.java)
                        user?.hasSignToday=true
                        user?.continueSign=continueSign
                        // The cached score is replaced by the server's total, "sumScore", rather
                        // than having "score" added to it.
                        user?.score=sumScore
                        CacheUtil.putObject(this@SignCenterActivity,"user",user!!)
                        updateSignInStatus(user.hasSignToday)
                        if(adUrl.isNullOrEmpty().not()){
                            // Inner links get the user's token appended
                            val jwt=CacheUtil.getString(this@SignCenterActivity,"jwt")
                            val intent=Intent(this@SignCenterActivity,WebViewActivity::class.java)
                            // When innerLink is 1, "&jwt=" plus the token is appended directly.
                            // For example, "page?id=1" becomes "page?id=1&jwt=<token>". This only
                            // forms a valid query if adUrl already contains a "?".
                            intent.putExtra("url",if(innerLink==1) "${adUrl}&jwt=${jwt}" else adUrl)
                            this@SignCenterActivity.startActivity(intent)
                        }
                        // Re-fetching the record redraws the calendar so that today's mark
                        // appears.
                        getSignRecord()
                        // Notifies other event bus subscribers that the sign-in data has changed.
                        EventBus.getDefault().post(MessageEvent(MessageEvent.UPDATE_SIGN_DATA,null))
                    }else{
                        val msg=result.getString("msg")
                        msg.toast(this@SignCenterActivity)
                    }
                }

                override fun onError(e: Throwable) {
                    mLoadingDialog?.dismiss()
                    if(e is HttpException){
                        val msg=e.response().errorBody()?.string()
                        msg!!.toast(this@SignCenterActivity)
                    }else{
                        "似乎没网了，请检查您的网络设置".toast(this@SignCenterActivity)
                    }
                }

                override fun onComplete() {

                }
            })

    }

    /**
     * Disables the button and swaps its label once signed in, so a second tap cannot send another
     * sign-in request from this screen.
     */
    private fun updateSignInStatus(hasSignToday: Boolean) {
        findViewById<TextView>(R.id.tvSignRightNow).isClickable=!hasSignToday
        findViewById<TextView>(R.id.tvSignRightNow).text=getString(if(hasSignToday) R.string.signed_in  else R.string.sign_in)
    }

    /**
     * Supplies the layout resource that the base class inflates for this screen.
     */
    override fun initLayout(): Int {
        return R.layout.activity_sign_center
    }


    /**
     * Called when the calendar pages to another month, either by swiping or through ivPre/ivNext.
     * It keeps the header in step with the visible month.
     */
    override fun onMonthChange(year: Int, month: Int) {
        findViewById<TextView>(R.id.tvYearMonth).text="${year}.${month}"
    }
}
