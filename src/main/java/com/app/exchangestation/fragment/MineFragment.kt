/*
 * Shows the signed-in user's profile page: points, consecutive sign-in days, avatar, name and a
 * sign-in button, plus entries that open other screens. The cached "user" object in CacheUtil is
 * the shared state: updateUI draws from it, and signIn, uploadAvatar, loadUserInfomation and
 * loadScore write server results back into it. Each request sends the cached "jwt", runs on the io
 * scheduler, reports on the main thread and adds its Disposable to disposables from BaseFragment.
 * Replies are JSON with "code", "data" and "msg". Code 0 takes the success branch, and any other
 * code toasts msg.
 */
package com.app.exchangestation.fragment

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.animation.AnimationSet
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.activity.AboutUsActivity
import com.app.exchangestation.activity.FeedbackActivity
import com.app.exchangestation.activity.InterestLabelActivity
import com.app.exchangestation.activity.LoginActivity
import com.app.exchangestation.activity.NoticeMessageActivity
import com.app.exchangestation.activity.ScoreRecordActivity
import com.app.exchangestation.activity.ShippingAddressActivity
import com.app.exchangestation.activity.WebViewActivity
import com.app.exchangestation.base.BaseFragment
import com.app.exchangestation.dialog.ConfirmDialog
import com.app.exchangestation.dialog.PromptDialog
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.model.NoticeMessage
import com.app.exchangestation.model.User
import com.app.exchangestation.util.BitmapUtil
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.ClipboardUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.FileSizeUtil
import com.app.exchangestation.util.GlideHelper
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.util.centerShowWithGreyBg
import com.app.exchangestation.util.toast
import com.app.exchangestation.widget.TitleView
import com.hzy.compress.ImageCompress
import com.hzy.compress.ImageConfig
import com.hzy.permissions.LarkPermissions
import com.hzy.selector.MediaSelector
import com.hzy.selector.bean.MediaSelectorFile
import com.hzy.selector.resolver.Const
import com.hzy.views.loading.LoadingDialog
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The fragment is the click listener for ten views and dispatches them by id in onClick. The title
 * bar's right button uses its own anonymous listener.
 */
class MineFragment : BaseFragment(), View.OnClickListener {

    private val set: AnimationSet? = null
    /**
     * Holds only the most recently created loading dialog. signIn and uploadAvatar each replace
     * it, and their callbacks dismiss whatever dialog is stored at that moment.
     */
    private var mLoadingDialog: LoadingDialog? = null

    /**
     * Uses requireView throughout, so it must run after the fragment's view exists. It draws
     * cached data first, then starts the notice and user requests, whose results redraw later.
     */
    override fun initView() {
        // greenrobot EventBus throws if the same subscriber registers twice, so this check keeps a
        // second initView on the same instance from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        updateUI()
        requireView().findViewById<TitleView>(R.id.titleView).setRightClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(activity!!, NoticeMessageActivity::class.java))
                // Opening the notice list hides the unread badge. Only a later loadNoticeMessage
                // call that finds a changed, non-empty list shows it again.
                if (requireView().findViewById<View>(R.id.tvUnreadCount).visibility == View.VISIBLE) requireView().findViewById<View>(R.id.tvUnreadCount).visibility = View.GONE
            }
        })
        requireView().findViewById<CircleImageView>(R.id.ivAvatar).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvEditInfomation).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llAccount).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llShare).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llInterestTag).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llPrivacyPolicy).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llFeedback).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llAboutUs).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvExitLogin).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvSignIn).setOnClickListener(this)
        loadNoticeMessage()
        loadUserInfomation()
    }

    /**
     * Each time the page is reported visible to the user, the point total is fetched again, so
     * points earned on other screens show up here.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser){
            loadScore()
        }
    }

    /**
     * Pairs with the registration in initView. After this, LOAD_USER_INFOMATION events no longer
     * reach the fragment.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        // Only LOAD_USER_INFOMATION is handled, and it reloads the whole user from the server.
        when (event.eventType) {
            MessageEvent.LOAD_USER_INFOMATION -> {
                loadUserInfomation()
            }
        }
    }

    /**
     * When no user is cached, only the points and day labels are reset to zero. The avatar, name
     * and sign-in button keep what they already show. Example: score 120 and continueSign 3
     * display as "120积分" and "连续签到3天".
     */
    private fun updateUI() {
        val user = CacheUtil.getObject(activity!!, "user", User::class.java)
        if (user != null) {
            requireView().findViewById<TextView>(R.id.tvScore).text = user.score.toString() + "积分"
            requireView().findViewById<TextView>(R.id.tvSignDays).text = "连续签到" + user.continueSign + "天"
            // A null headImgSrc is passed as an empty string, together with the default avatar
            // resource.
            GlideHelper.loadImage(activity!!, user.headImgSrc ?: "", R.mipmap.ic_default_avatar, requireView().findViewById<CircleImageView>(R.id.ivAvatar))
            // Falls back to the mobile number when the name is null or empty.
            requireView().findViewById<TextView>(R.id.tvUsername).text = if (TextUtils.isEmpty(user.name)) user.mobile else user.name
            updateSignInStatus(user.hasSignToday)
        } else {
            requireView().findViewById<TextView>(R.id.tvScore).text = "0积分"
            requireView().findViewById<TextView>(R.id.tvSignDays).text = "连续签到0天"
        }
    }

    override fun initLayout(): Int {
        return R.layout.fragment_mine
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Every branch is skipped when FastClickUtil reports a fast repeat tap. The avatar
            // branch opens the picker only from the granted callback, after storage and camera
            // permissions are requested. Denial and a settings redirect only show a toast.
            R.id.ivAvatar -> if (!FastClickUtil.isFastClick()) LarkPermissions.requestPermission(activity!!, object : LarkPermissions.PermissionCallback {
                override fun denied() {
                    toast("权限被拒绝", activity!!)
                }

                override fun goSettings() {
                    toast("请到设置中赋予该权限", activity!!)
                }

                override fun granted() {
                    choosePicture()
                }
            }, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA")
            R.id.tvEditInfomation -> if (!FastClickUtil.isFastClick()) startActivity(Intent(activity!!, ShippingAddressActivity::class.java))
            R.id.llAccount -> if (!FastClickUtil.isFastClick()) startActivity(Intent(activity!!, ScoreRecordActivity::class.java))
            R.id.llShare -> if (!FastClickUtil.isFastClick()) showShareDialog()
            R.id.llInterestTag -> if (!FastClickUtil.isFastClick()) startActivity(Intent(activity!!, InterestLabelActivity::class.java))
            // The policy page gets the cached jwt appended as a "jwt" query parameter on its
            // address.
            R.id.llPrivacyPolicy -> if (!FastClickUtil.isFastClick()) startActivity(Intent(activity!!, WebViewActivity::class.java).apply {
                putExtra("url", "https://app-host.example/protocol.html" + "?jwt=" + CacheUtil.getString(activity!!, "jwt"))
            })
            R.id.llFeedback -> if (!FastClickUtil.isFastClick()) startActivity(Intent(activity!!, FeedbackActivity::class.java))
            R.id.llAboutUs -> if (!FastClickUtil.isFastClick()) startActivity(Intent(activity!!, AboutUsActivity::class.java))
            R.id.tvSignIn -> if (!FastClickUtil.isFastClick()) signIn()
            R.id.tvExitLogin -> if (!FastClickUtil.isFastClick()) showExitLoginDialog()
        }
    }

    //签到
    private fun signIn() {
        // Shows a dialog that a tap outside cannot dismiss, then sends the sign-in request. An
        // empty string is sent when no jwt is cached.
        val jwt = CacheUtil.getString(activity!!, "jwt")
        mLoadingDialog = LoadingDialog.Builder(activity!!).cancelOutside(false).setMessage("签到中...").create()
        mLoadingDialog?.show()
        HttpUtil.getApiService().signIn(jwt ?: "")
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(object : Observer<ResponseBody> {

              // Collected in BaseFragment's disposables container along with every other request
              // in this class.
              override fun onSubscribe(d: Disposable) { disposables.add(d) }

              override fun onNext(body: ResponseBody) {
                  mLoadingDialog?.dismiss()
                  // A ResponseBody can be read only once, so the text is kept in result and parsed
                  // from there.
                  val result = body.string()
                  val json = JSON.parseObject(result)
                  // getIntValue returns 0 when "code" is absent, so such a reply also takes the
                  // success branch.
                  val code = json.getIntValue("code")
                  if (code == 0) {
                      val data = JSON.parseObject(json.getString("data"))
                      // score is the amount just earned and sumScore the new total. Example: score
                      // 5 and sumScore 125 flash "+5积分", and the cached user then holds 125
                      // points.
                      val continueSign = data.getIntValue("continueSign")
                      val score = data.getIntValue("score")
                      val sumScore = data.getIntValue("sumScore")
                      centerShowWithGreyBg(activity!!, "+" + score + "积分")
                      //存储签到信息
                      val user = CacheUtil.getObject(activity!!, "user", User::class.java)
                      // With no cached user, nothing is saved, and the following updateUI shows
                      // the zero labels.
                      user?.hasSignToday = true
                      user?.continueSign = continueSign
                      user?.score = sumScore
                      user?.let { CacheUtil.putObject(activity!!, "user", it) }
                      // Redrawing from the updated cache also sets the button to its signed state
                      // through hasSignToday, which makes it unclickable.
                      updateUI()
                  } else {
                      val msg = json.getString("msg")
                      toast(msg, activity!!)
                  }
              }

              override fun onError(e: Throwable) {
                  mLoadingDialog?.dismiss()
                  // An HttpException (non-2xx reply) toasts the raw error body text. Every other
                  // failure shows the no-network message.
                  if (e is HttpException) {
                      val errorJson = e.response().errorBody()?.string()
                      toast(errorJson!!, activity!!)
                  } else {
                      toast("似乎没网了，请检查您的网络设置", activity!!)
                  }
              }

              override fun onComplete() {
              }
          })
    }

    private fun updateSignInStatus(hasSign: Boolean) {
        // Turning off clickability makes further taps do nothing until a cached user with
        // hasSignToday false is drawn again.
        requireView().findViewById<TextView>(R.id.tvSignIn).isClickable = !hasSign
        requireView().findViewById<TextView>(R.id.tvSignIn).text = if (hasSign) "已签到" else "签到"
    }

    //加载消息通知
    private fun loadNoticeMessage() {
        // Shows the unread badge by comparing the server's raw notice JSON text with the text
        // cached under "noticeMessage". A non-empty list is only treated as new when nothing is
        // cached or the text differs. New non-empty lists show the badge and replace the cache. An
        // empty list hides the badge but leaves the old cache in place. Identical text leaves the
        // badge as it is.
        val jwt = CacheUtil.getString(activity!!, "jwt")
        HttpUtil.getApiService().loadNotice(jwt ?: "")
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(object : Observer<ResponseBody> {

              override fun onSubscribe(d: Disposable) { disposables.add(d) }

              override fun onNext(body: ResponseBody) {
                  val result = body.string()
                  val json = JSON.parseObject(result)
                  val code = json.getIntValue("code")
                  // data is read before code is checked but is only used on the success path.
                  val data = json.getString("data")
                  if (code == 0) {
                      val cacheNoticeMessage = CacheUtil.getString(activity!!, "noticeMessage")
                      if (TextUtils.isEmpty(cacheNoticeMessage)) {
                          val noticeMessageList = JSON.parseArray(data, NoticeMessage::class.java)
                          if (noticeMessageList.isNotEmpty()) {
                              requireView().findViewById<View>(R.id.tvUnreadCount).visibility = View.VISIBLE
                              CacheUtil.putString(activity!!, "noticeMessage", data)
                          }  else {
                              requireView().findViewById<View>(R.id.tvUnreadCount).visibility = View.GONE
                          }
                      } else if (!data.equals(cacheNoticeMessage)) {
                          val noticeMessageList = JSON.parseArray(data, NoticeMessage::class.java)
                          if (noticeMessageList.isNotEmpty()) {
                              requireView().findViewById<View>(R.id.tvUnreadCount).visibility = View.VISIBLE
                              CacheUtil.putString(activity!!, "noticeMessage", data)
                          }  else {
                              requireView().findViewById<View>(R.id.tvUnreadCount).visibility = View.GONE
                          }
                      }
                  } else {
                      val msg = json.getString("msg")
                      toast(msg, activity!!)
                  }
              }

              override fun onError(e: Throwable) {
                  if (e is HttpException) {
                      val errorJson = e.response().errorBody()?.string()
                      toast(errorJson!!, activity!!)
                  } else {
                      toast("似乎没网了，请检查您的网络设置", activity!!)
                  }
              }

              override fun onComplete() {
              }
          })
    }

    //选取图片
    private fun choosePicture() {
        // Limits the picker to a single image and turns off the camera, video, cropping and
        // selector-side compression. Size reduction is left to uploadAvatar.
        val options: MediaSelector.MediaOptions = MediaSelector.MediaOptions()
        options.isShowCamera = false
        options.isCompress = false
        options.isShowVideo = false
        options.isCrop = false
        options.maxChooseMedia = 1
        MediaSelector.with(this)
          .setMediaOptions(options)
          .openMediaSelectorActivity()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the request and result codes must match the selector's constants. Any other
        // activity result is ignored here.
        if (resultCode == Const.CODE_RESULT_MEDIA && requestCode == Const.CODE_REQUEST_MEDIA) {
            val mediaSelectorFiles = MediaSelector.obtainMediaFile(data)
            uploadAvatar(mediaSelectorFiles!!)
        }
    }

    /**
     * Uploads only the first selected file. Its size is measured in megabytes, and the loop keeps
     * compressing while it is above 2.
     */
    private fun uploadAvatar(mediaSelectorFiles: List<MediaSelectorFile>) {
        var filePath = mediaSelectorFiles[0].filePath
        var size= FileSizeUtil.getFileOrFilesSize(filePath, FileSizeUtil.SIZETYPE_MB)
        //压缩直到小于2MB
        while (size > 2) {
            // The config is rebuilt from the current filePath on each pass, so each pass starts
            // from the previous pass's output.
            val imageConfig: ImageConfig = ImageConfig.getDefaultConfig(filePath!!)
            ImageCompress.get().compress(activity!!, imageConfig, object : ImageCompress.OnCompressImageCallback{
                override fun onStartCompress() {

                }

                override fun onCompressSuccess(file: File) {
                    filePath = file.absolutePath
                    // The file from ImageCompress goes through BitmapUtil.compressImage as well,
                    // and the new size is measured on that result.
                    filePath = BitmapUtil.compressImage(filePath)
                    size = FileSizeUtil.getFileOrFilesSize(filePath, FileSizeUtil.SIZETYPE_MB)
                }

                override fun onCompressError(errorMsg: String) {
                    Log.e("TAG", errorMsg)
                    // 无法压缩时不再重试，按当前图片上传
                    size = 0.0
                }
            })
        }
        // Sends the file as a multipart part named "imgFile" through the upload service, not the
        // regular API service, behind a loading dialog.
        val file = File(filePath)
        val jwt = CacheUtil.getString(activity!!, "jwt")
        mLoadingDialog = LoadingDialog.Builder(activity!!).cancelOutside(false).setMessage("上传中...").create()
        mLoadingDialog?.show()
        val requestFile = RequestBody
          .create(MediaType.parse("multipart/form-data"), file)
        val body = MultipartBody.Part
          .createFormData("imgFile", file.name, requestFile)
        HttpUtil.getUploadApiService().uploadAvatar(jwt ?: "",body)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(object : Observer<ResponseBody> {

              override fun onSubscribe(d: Disposable) { disposables.add(d) }

              override fun onNext(body: ResponseBody) {
                  mLoadingDialog?.dismiss()
                  val result = body.string()
                  val json = JSON.parseObject(result)
                  val code = json.getIntValue("code")
                  if (code == 0) {
                      // On success, data is the new avatar address. It is loaded into the view and
                      // saved to the cached user, so later updateUI calls keep showing it.
                      GlideHelper.loadImage(activity!!, json.getString("data"), requireView().findViewById<CircleImageView>(R.id.ivAvatar))
                      //存储头像地址
                      val user = CacheUtil.getObject(activity!!, "user", User::class.java)
                      user?.headImgSrc = json.getString("data")
                      user?.let { CacheUtil.putObject(activity!!, "user", it) }
                  } else {
                      val msg = json.getString("msg")
                      toast(msg, activity!!)
                  }
              }

              override fun onError(e: Throwable) {
                  mLoadingDialog?.dismiss()
                  if (e is HttpException) {
                      val errorJson = e.response().errorBody()?.string()
                      toast(errorJson!!, activity!!)
                  } else {
                      toast("似乎没网了，请检查您的网络设置", activity!!)
                  }
              }

              override fun onComplete() {
              }
          })
    }

    //加载用户信息
    private fun loadUserInfomation() {
        // Replaces the whole cached user with the server's copy and redraws. It runs from initView
        // and whenever a LOAD_USER_INFOMATION event arrives, with no loading dialog.
        val jwt = CacheUtil.getString(activity!!, "jwt")
        HttpUtil.getApiService().loadUserInfomation(jwt ?: "")
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(object : Observer<ResponseBody> {

              override fun onSubscribe(d: Disposable) { disposables.add(d) }

              override fun onNext(body: ResponseBody) {
                  val result = body.string()
                  val json = JSON.parseObject(result)
                  val code = json.getIntValue("code")
                  if (code == 0) {
                      val user = JSON.parseObject(json.getString("data"), User::class.java)
                      CacheUtil.putObject(activity!!, "user", user)
                      updateUI()
                  } else {
                      val msg = json.getString("msg")
                      toast(msg, activity!!)
                  }
              }

              override fun onError(e: Throwable) {
                  if (e is HttpException) {
                      val errorJson = e.response().errorBody()?.string()
                      toast(errorJson!!, activity!!)
                  } else {
                      toast("似乎没网了，请检查您的网络设置", activity!!)
                  }
              }

              override fun onComplete() {}
          })
    }

    private fun showShareDialog() {
        // Builds the share link from the cached shareCode with type=10 and copies it to the
        // clipboard before the dialog appears. The dialog only tells the user the link was copied.
        val shareUrl = "https://app-host.example/flow/app/download?code=" + CacheUtil.getString(activity!!, "shareCode") + "&type=10"
        ClipboardUtil.copy(activity!!, shareUrl)
        val dialog = ConfirmDialog()
        dialog.isCancelable = false
        dialog.setTitle("提示")
        dialog.setConfirm("确定")
        dialog.setMessage("分享链接已复制到您的剪切板，请到微信或者qq粘贴分享给您的好友")
        dialog.isCenterShowMessage(true)
        dialog.setConfirmClickListener(View.OnClickListener { dialog.dismiss() })
        dialog.show(activity!!.supportFragmentManager, "share")
    }

    /**
     * Back and outside taps cannot close the dialog. Cancel only dismisses it.
     */
    private fun showExitLoginDialog() {
        val dialog = PromptDialog()
        dialog.isCancelable = false
        dialog.setTitle("提示")
        dialog.setCancel("取消")
        dialog.setConfirm("确定")
        dialog.setMessage("您确定要退出登录吗？")
        dialog.isCenterShowMessage(true)
        dialog.setCancelClickListener(View.OnClickListener { dialog.dismiss() })
        dialog.setConfirmClickListener(View.OnClickListener {
            // Confirming clears every cached value, including jwt, user and noticeMessage, then
            // opens the login screen and finishes the host activity.
            CacheUtil.clearAllData(activity!!)
            startActivity(Intent(activity!!, LoginActivity::class.java))
            activity!!.finish()
        })
        dialog.show(activity!!.supportFragmentManager, "exitLogin")
    }

    private fun loadScore() {
        val jwt = CacheUtil.getString(activity!!, "jwt")
        // data is the point total as text. It is shown as-is on the label and stored in the cached
        // user as a number.
        HttpUtil.getApiService().loadScore(jwt ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {

                override fun onSubscribe(d: Disposable) { disposables.add(d) }

                override fun onNext(body: ResponseBody) {
                    val result = body.string()
                    val json = JSON.parseObject(result)
                    val code = json.getIntValue("code")
                    val data = json.getString("data")
                    if (code == 0) {
                        requireView().findViewById<TextView>(R.id.tvScore).text = data + "积分"

                        val user = CacheUtil.getObject(activity!!, "user", User::class.java)
                        user?.let {
                            // An empty data string is stored as 0. Example: "125" shows "125积分"
                            // and saves score 125.
                            it.score = if (!TextUtils.isEmpty(data)) Integer.parseInt(data) else 0
                            CacheUtil.putObject(activity!!, "user", it)
                        }
                    } else {
                        val msg = json.getString("msg")
                        toast(msg, activity!!)
                    }
                }

                override fun onError(e: Throwable) {
                    if (e is HttpException) {
                        val errorJson = e.response().errorBody()?.string()
                        toast(errorJson!!, activity!!)
                    } else {
                        toast("似乎没网了，请检查您的网络设置", activity!!)
                    }
                }

                override fun onComplete() {}
            })
    }

}
