/*
 * Shows the signed-in user's profile page: avatar, name, VIP state, sign-in streak and score. Taps
 * on its entries lead to other activities, in-app web pages, the phone dialer or a clipboard
 * dialog. What it displays comes from the User object cached under the key "user". updateUI only
 * reads that cache, while loadUserInfomation, loadScore and uploadAvatar call the server, write
 * the cache back and refresh views on the main thread. Each request sends the cached "jwt" token,
 * runs on the io scheduler and adds its Disposable to disposables. The avatar change runs as
 * permission request, media picker, onActivityResult, compression and then multipart upload.
 */
package com.app.exchangestation.fragment

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.animation.AnimationSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.activity.AboutUsActivity
import com.app.exchangestation.activity.FeedbackActivity
import com.app.exchangestation.activity.NoticeMessageActivity
import com.app.exchangestation.activity.ScoreRecordActivity
import com.app.exchangestation.activity.SettingActivity
import com.app.exchangestation.activity.ShippingAddressActivity
import com.app.exchangestation.activity.SignCenterActivity
import com.app.exchangestation.activity.WebViewActivity
import com.app.exchangestation.base.BaseFragment
import com.app.exchangestation.dialog.ConfirmDialog
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.model.User
import com.app.exchangestation.util.BitmapUtil
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.ClipboardUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.FileSizeUtil
import com.app.exchangestation.util.GlideHelper
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.util.toast
import com.app.exchangestation.widget.TitleView
import com.hzy.compress.ImageCompress
import com.hzy.compress.ImageConfig
import com.hzy.permissions.LarkPermissions
import com.hzy.selector.MediaSelector
import com.hzy.selector.bean.MediaSelectorFile
import com.hzy.selector.resolver.Const
import com.hzy.views.loading.LoadingDialog
import com.jaeger.library.StatusBarUtil
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URLEncoder
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyFragment:BaseFragment(),View.OnClickListener{

    /**
     * Progress dialog for the avatar upload; null until the first upload, rebuilt on every upload,
     * and dismissed in both onNext and onError.
     */
    private var mLoadingDialog: LoadingDialog? = null
    private var set: AnimationSet? = null

    /**
     * 初始化fragment布局
     */
    override fun initLayout(): Int{
        // Makes the status bar translucent and its icons dark before handing back the layout id;
        // activity!! throws if the fragment is not attached at this point.
        StatusBarUtil.setTranslucentForImageViewInFragment(activity!!, 0, null)
        StatusBarUtil.setLightMode(activity!!)
        return R.layout.include_mine
    }

    /**
     * 初始化数据
     */
    override fun initView(){
        // The isRegistered check stops a repeated initView from registering twice, which EventBus
        // rejects with an exception; onDestroy undoes this registration.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
        // fakeStatusBar is sized to the real status bar height so content under the translucent
        // bar starts below it; the params must be assigned back for the new height to be applied.
        val param = requireView().findViewById<View>(R.id.fakeStatusBar).layoutParams
        param.height = com.app.exchangestation.util.StatusBarUtil.getStatusBarHeight(activity!!)
        requireView().findViewById<View>(R.id.fakeStatusBar).layoutParams = param
        // The title's right action opens settings; FastClickUtil.isFastClick filters rapid repeat
        // taps here and in every onClick branch.
        requireView().findViewById<TitleView>(R.id.titleView).setRightClickListener(object : View.OnClickListener{
            override fun onClick(v: View?){
                if(!FastClickUtil.isFastClick()){
                    startActivity(Intent(activity!!, SettingActivity::class.java))
                }
            }
        })
        // Draws from the cached user first so the page is filled before any network reply arrives;
        // with no cached user the views keep their layout defaults.
        updateUI()

        // Every view below routes to this fragment's onClick, which dispatches on the view id.
        requireView().findViewById<CircleImageView>(R.id.ivAvatar).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvSignIn).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llVipCard).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvEarylyChallenge).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvPointsKing).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvShippingAddress).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvIntegralWithdrawal).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llScoreDetail).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvPointsDraw).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvPointsWithdrawal).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvFaq).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvRecommendFriend).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivInviate).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvFaq).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvUserAgreement).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvPrivacyPolicy).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvFeedback).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvAboutUs).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvService).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvCompanyWechat).setOnClickListener(this)

        loadNoticeMessage()
        // Fetches the latest user; on success the cache is overwritten and updateUI runs again, so
        // this page is drawn twice on a cold start.
        loadUserInfomation()
    }

    //加积分
    private fun addScore(){
        // Asks the server to award points for the cached token, sending an empty string when none
        // is stored. On code 0 it toasts "+" followed by the returned data and then calls
        // loadScore so the score label and cached user catch up; any other code toasts the
        // server's msg.
        val jwt = CacheUtil.getString(activity!!, "jwt")
        HttpUtil.getApiService().addScore(jwt ?: "").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody>{
                    // Each subscription in this fragment is collected in disposables, so all
                    // pending requests are held in one place.
                    override fun onSubscribe(d: Disposable){ disposables.add(d) }

                    override fun onNext(t: ResponseBody){
                        // string() reads the whole response body and can only be read once.
                        // fastjson's getIntValue yields 0 when "code" is absent, so a reply
                        // without a code takes the success branch. For example,
                        // {"code":0,"data":"5"} shows "+5积分".
                        val json = JSON.parseObject(t.string())
                        val code = json.getIntValue("code")
                        val data = json.getString("data")
                        if(code == 0){
                            val msg = "+${data}积分"
                            msg.toast(activity!!)
                            loadScore()
                        }else{
                            json.getString("msg").toast(activity!!)
                        }
                    }

                    override fun onError(e: Throwable){
                        // HttpException means the server answered with an error status, and its
                        // error body text is shown as the toast; any other failure, such as a
                        // dropped connection, gets the fixed no-network message instead.
                        if(e is HttpException){
                            e.response().errorBody()!!.string().toast(activity!!)
                        }else{
                            "似乎没网了，请检查您的网络设置".toast(activity!!)
                        }
                    }

                    override fun onComplete(){}
                })
    }

    /**
     * A pager adapter calls this when the page is selected or deselected; each time it becomes
     * visible, the user is fetched again so scores changed on other screens show up.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean){
        super.setUserVisibleHint(isVisibleToUser)
        if(isVisibleToUser){
            loadUserInfomation()
        }
    }

    override fun onDestroy(){
        // Unregisters before the superclass teardown, pairing with the registration in initView so
        // no event reaches a destroyed fragment.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Runs on the main thread because every branch ends up touching views. UPDATE_SIGN_DATA only
     * re-reads the cache, LOAD_SCORE fetches the score, and LOAD_USER_INFOMATION the full user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent){
        // The when has no else branch, so event types other than these three are ignored here.
        when(event.eventType){
            MessageEvent.UPDATE_SIGN_DATA -> {
                updateUI()
            }
            MessageEvent.LOAD_SCORE -> {
                loadScore()
            }
            MessageEvent.LOAD_USER_INFOMATION -> {
                loadUserInfomation()
            }
        }
    }

    //根据本地存储更新UI
    private fun updateUI(){
        // Everything on the page comes from the cached user; when none is cached, nothing is
        // changed.
        val user = CacheUtil.getObject(activity!!, "user", User::class.java)
        if(user!=null){
            // The streak text and the VIP name are shown in turn: vip true hides the streak and
            // shows vipName, and vip false does the reverse. Both texts are still set below
            // whichever one is visible.
            requireView().findViewById<TextView>(R.id.tvContinueAttendance).visibility = if(user.vip)
                View.GONE
            else View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvVipName).visibility = if(user.vip)
                View.VISIBLE
            else View.GONE
            requireView().findViewById<TextView>(R.id.tvContinueAttendance).text="已持续签到${user.continueSign}天"
            requireView().findViewById<TextView>(R.id.tvVipName).text=user.vipName
            requireView().findViewById<TextView>(R.id.tvScore).text = "当前${user.score}积分>>"
            // A null headImgSrc is passed as an empty string, and GlideHelper is handed
            // ic_default_avatar to show in its place.
            GlideHelper.loadImage(activity!!, user.headImgSrc ?: "", R.mipmap.ic_default_avatar,
                    requireView().findViewById<CircleImageView>(R.id.ivAvatar))
            // TextUtils.isEmpty treats null and "" alike, so a user with no name shows the mobile
            // number instead.
            requireView().findViewById<TextView>(R.id.tvUsername).text = if(TextUtils.isEmpty(user.name)) user.mobile
            else user.name
            // Sign-in label follows hasSignToday from the same cached user.
            updateSignInStatus(user.hasSignToday)
        }

    }

    override fun onClick(v: View?){
        // The token is read once per tap and put into the jwt query parameter of every web page
        // opened below.
        val token = CacheUtil.getString(activity!!, "jwt")
        when(v?.id){
            R.id.ivAvatar -> {
                //修改头像
                if(!FastClickUtil.isFastClick()){
                    // The picker only opens after storage and camera permissions are granted; the
                    // denied and goSettings callbacks only show a toast.
                    LarkPermissions.requestPermission(activity!!, object : LarkPermissions.PermissionCallback{
                        override fun denied(){
                            "权限被拒绝".toast(activity!!)
                        }

                        override fun goSettings(){
                            "请到设置中赋予该权限".toast(activity!!)
                        }

                        override fun granted(){
                            choosePicture()
                        }

                    }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA)
                }
            }
            R.id.tvSignIn -> {
                //签到
                if(!FastClickUtil.isFastClick()){
                    startActivity(Intent(activity!!, SignCenterActivity::class.java))
                }
            }
            R.id.llVipCard -> {
                //开通会员
                if(!FastClickUtil.isFastClick()){
                    // Each web entry opens WebViewActivity with the page address in the "url"
                    // extra, carrying the cached token as the jwt parameter.
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url", "https://app.example/flow/app/vip/index?jwt=${token}")
                    startActivity(intent)
                }
            }
            R.id.tvEarylyChallenge -> {
                //早鸟积分
                if(!FastClickUtil.isFastClick()){
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url", "https://app.example/flow/app/game/earlyChallenge/index?jwt=${token}")
                    startActivity(intent)
                }
            }
            R.id.tvPointsKing -> {
                //积分王
                if(!FastClickUtil.isFastClick()){
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url", "https://app.example/flow/app/score/top/index?jwt=${token}")
                    startActivity(intent)
                }
            }
            R.id.tvIntegralWithdrawal -> {
                //积分提现
                if(!FastClickUtil.isFastClick()){
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url", "https://app.example/flow/app/cash/index?jwt=${token}")
                    startActivity(intent)
                }
            }
            R.id.llScoreDetail -> {
                //积分明细
                if(!FastClickUtil.isFastClick()){
                    // Score history is a native activity rather than a web page.
                    startActivity(Intent(activity!!, ScoreRecordActivity::class.java))
                }
            }
            R.id.tvPointsDraw -> {
                //惊喜转盘积分抽奖
                if(!FastClickUtil.isFastClick()){
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url", "https://app.example/flow/app/draw/index?jwt=${token}")
                    startActivity(intent)
                }
            }
            R.id.tvPointsWithdrawal -> {
                //积分换好货
                if(!FastClickUtil.isFastClick()){
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url", "https://app.example/flow/app/score/shop/index?jwt=${token}")
                    startActivity(intent)
                }
            }
            R.id.tvShippingAddress -> {
                //收货地址
                if(!FastClickUtil.isFastClick()){
                    startActivity(Intent(activity!!, ShippingAddressActivity::class.java))
                }
            }
            R.id.tvRecommendFriend -> {
                if(!FastClickUtil.isFastClick()){
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    // tvRecommendFriend and ivInviate open the same share page.
                    intent.putExtra("url", "https://app.example/flow/app/share/index?jwt=${token}")
                    startActivity(intent)
                }
            }
            R.id.ivInviate -> {
                if(!FastClickUtil.isFastClick()){
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url", "https://app.example/flow/app/share/index?jwt=${token}")
                    startActivity(intent)
                }
            }
            R.id.tvFaq -> {
                if(!FastClickUtil.isFastClick()){
                    // The FAQ entry opens NoticeMessageActivity.
                    startActivity(Intent(activity!!, NoticeMessageActivity::class.java))
                }
            }
            R.id.tvUserAgreement -> {
                //用户协议
                if(!FastClickUtil.isFastClick()){
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    // These two pages read the token from the cache again instead of using the
                    // token captured at the top of onClick; within one tap both reads return the
                    // same value.
                    intent.putExtra("url", "https://app.example/protocol.html?jwt=${CacheUtil.getString(activity!!,"jwt")}")
                    startActivity(intent)
                }
            }
            R.id.tvPrivacyPolicy -> {
                //隐私政策
                if(!FastClickUtil.isFastClick()){
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url", "https://app.example/privacy.html?jwt=${CacheUtil.getString(activity!!,"jwt")}")
                    startActivity(intent)
                }
            }
            R.id.tvFeedback -> {
                //问题反馈
                if(!FastClickUtil.isFastClick()){
                    startActivity(Intent(activity!!, FeedbackActivity::class.java))
                }
            }
            R.id.tvAboutUs -> {
                //关于我们
                if(!FastClickUtil.isFastClick()){
                    startActivity(Intent(activity!!, AboutUsActivity::class.java))
                }
            }
            R.id.tvService -> {
                //客服
                if(!FastClickUtil.isFastClick()){
                    val intent = Intent()
                    // ACTION_DIAL only fills the dialer with the service_tel_num string, leaving
                    // the user to place the call, so no call permission is needed.
                    intent.action = Intent.ACTION_DIAL
                    intent.data = Uri.parse("tel:" + getString(R.string.service_tel_num))
                    startActivity(intent)
                }
            }
            R.id.tvCompanyWechat -> {
                if(!FastClickUtil.isFastClick()){
                    // Copies the company WeChat id to the clipboard and then explains that in a
                    // dialog.
                    showCopyWechatDialog()
                }

            }
        }
    }

    private fun showShareDialog(){
        // Builds a download link from the cached shareCode, copies it to the clipboard and then
        // shows a dialog saying so; a null shareCode is inserted into the link as the text "null".
        val shareCode = CacheUtil.getString(activity!!, "shareCode")
        val url = "https://app.example/flow/app/download?code=${shareCode}&type=10"
        ClipboardUtil.copy(activity!!, url)
        val dialog = ConfirmDialog()
        // Not cancelable, so back and outside taps are ignored and only the confirm button closes
        // the dialog.
        dialog.isCancelable = false
        dialog.setTitle("提示")
        dialog.setConfirm("确定")
        dialog.setMessage("分享链接已复制到您的剪切板，请到微信或者qq粘贴分享给您的好友")
        dialog.isCenterShowMessage(true)
        dialog.setConfirmClickListener(object : View.OnClickListener{
            override fun onClick(v: View?){
                //确定按钮点击事件
                dialog.dismiss()
            }
        })
        dialog.show(activity!!.supportFragmentManager, "share")
    }

    private fun showCopyWechatDialog(){
        // Same dialog shape as showShareDialog, but it copies the company_wechat_number string;
        // both dialogs are shown under the tag "share".
        ClipboardUtil.copy(activity!!, getString(R.string.company_wechat_number))
        val dialog = ConfirmDialog()
        dialog.isCancelable = false
        dialog.setTitle("提示")
        dialog.setConfirm("确定")
        dialog.setMessage("客服微信已复制到您的剪切板，请到微信粘贴添加好友")
        dialog.isCenterShowMessage(true)
        dialog.setConfirmClickListener(object : View.OnClickListener{
            override fun onClick(v: View?){
                //确定按钮点击事件
                dialog.dismiss()
            }
        })
        dialog.show(activity!!.supportFragmentManager, "share")
    }

    //选择图片
    private fun choosePicture(){
        // Limits the picker to one still image with no camera, crop or built-in compression, since
        // uploadAvatar does its own size reduction. The choice comes back through
        // onActivityResult.
        val options = MediaSelector.MediaOptions()
        options.setShowCamera(false)
        options.setCompress(false)
        options.setShowVideo(false)
        options.setCrop(false)
        options.setMaxChooseMedia(1)
        MediaSelector.with(this).setMediaOptions(options).openMediaSelectorActivity()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?){
        super.onActivityResult(requestCode, resultCode, data)
        // Both the request code and the result code must match the picker's constants; an empty
        // selection uploads nothing.
        if(resultCode == Const.CODE_RESULT_MEDIA && requestCode == Const.CODE_REQUEST_MEDIA){
            val list = MediaSelector.obtainMediaFile(data)
            if(list!!.isNotEmpty()){
                uploadAvatar(list)
            }
        }
    }

    //上传头像
    private fun uploadAvatar(fileList: List<MediaSelectorFile>){
        // Only the first chosen file is uploaded, and its size is measured in MB.
        var path = fileList[0].filePath
        var size = FileSizeUtil.getFileOrFilesSize(path, FileSizeUtil.SIZETYPE_MB)
        //压缩到1MB以内
        while(size > 1){
            ImageCompress.get().compress(activity!!, ImageConfig
                    .getDefaultConfig(path as String), object : ImageCompress.OnCompressImageCallback{
                override fun onCompressSuccess(file: File){
                    path = file.absolutePath
                    path = BitmapUtil.compressImage(path)
                    size = FileSizeUtil.getFileOrFilesSize(path, FileSizeUtil.SIZETYPE_MB)
                }

                override fun onStartCompress(){}

                override fun onCompressError(errorMsg: String){
                    Log.e("TAG", errorMsg)
                    // 无法压缩时不再重试，按当前图片上传
                    size = 0.0
                }
            })
        }
        val file = File(path)
        val jwt = CacheUtil.getString(activity!!, "jwt")
        // The dialog cannot be closed by an outside tap, so it stays up until the reply or the
        // error arrives.
        mLoadingDialog = LoadingDialog.Builder(activity!!)
                .cancelOutside(false)
                .setMessage("上传中...")
                .create()
        mLoadingDialog!!.show()
        // The part is named imgFile and its filename is URL-encoded as UTF-8, so non-ASCII names
        // are sent as percent escapes and a space becomes "+".
        val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val body = MultipartBody.Part.createFormData("imgFile", URLEncoder.encode(
                file.name,
                "UTF-8"), requestFile)
        HttpUtil.getUploadApiService().uploadAvatar(jwt ?: "", body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody>{
                    override fun onSubscribe(d: Disposable){ disposables.add(d) }

                    override fun onNext(t: ResponseBody){
                        mLoadingDialog?.dismiss()
                        val json = JSON.parseObject(t.string())
                        val code = json.getIntValue("code")
                        // On code 0, data holds the new avatar address. It is shown at once and
                        // stored in the cached user so later updateUI calls keep it; when no user
                        // is cached, only the image view changes.
                        if(code == 0){
                            GlideHelper.loadImage(activity!!, json.getString("data"),
                                    requireView().findViewById<CircleImageView>(R.id.ivAvatar))
                            val user = CacheUtil.getObject(activity!!, "user", User::class.java)
                            user?.headImgSrc = json.getString("data")
                            user?.let { CacheUtil.putObject(activity!!, "user", it) }
                        }else{
                            json.getString("msg").toast(activity!!)
                        }
                    }

                    override fun onError(e: Throwable){
                        mLoadingDialog?.dismiss()
                        if(e is HttpException){
                            e.response().errorBody()!!.string().toast(activity!!)
                        }else{
                            "似乎没网了，请检查您的网络设置".toast(activity!!)
                        }
                    }

                    override fun onComplete(){}
                })
    }

    //获取用户最新信息
    private fun loadUserInfomation(){
        // Replaces the cached user with the server's copy and redraws. It is called from initView,
        // when the page becomes visible, and on LOAD_USER_INFOMATION.
        val jwt = CacheUtil.getString(activity!!, "jwt")
        HttpUtil.getApiService().loadUserInfomation(jwt ?: "").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody>{
                    override fun onSubscribe(d: Disposable){ disposables.add(d) }

                    override fun onNext(t: ResponseBody){
                        val json = JSON.parseObject(t.string())
                        val code = json.getIntValue("code")
                        if(code == 0){
                            // The data field is parsed a second time as a User, and the whole
                            // object overwrites the cache, including the score and avatar written
                            // by loadScore and uploadAvatar.
                            val user = JSON.parseObject(json.getString("data"), User::class.java)
                            CacheUtil.putObject(activity!!, "user", user)
                            updateUI()
                        }else{
                            json.getString("msg").toast(activity!!)
                        }
                    }

                    override fun onError(e: Throwable){
                        if(e is HttpException){
                            e.response().errorBody()!!.string().toast(activity!!)
                        }else{
                            "似乎没网了，请检查您的网络设置".toast(activity!!)
                        }
                    }

                    override fun onComplete(){}
                })
    }

    //更新签到按钮的状态
    private fun updateSignInStatus(signIn: Boolean){
        // Only the label changes; the button opens the sign center whether or not today is already
        // signed.
        requireView().findViewById<TextView>(R.id.tvSignIn).text = if(signIn) getString(R.string.signed_in)
        else getString(R.string.sign_in)
    }

    private fun loadNoticeMessage(){}

    //获取积分
    private fun loadScore(){
        // Refreshes the score alone, without reloading the whole user.
        val jwt = CacheUtil.getString(activity!!, "jwt")
        HttpUtil.getApiService().loadScore(jwt ?: "").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody>{
                    override fun onSubscribe(d: Disposable){ disposables.add(d) }

                    override fun onNext(t: ResponseBody){
                        val json = JSON.parseObject(t.string())
                        val code = json.getIntValue("code")
                        val data = json.getString("data")
                        if(code == 0){
                            val user = CacheUtil.getObject(activity!!, "user", User::class.java)
                            // The label and cache are only updated when a user is cached. An empty
                            // data value is stored as 0, so "120" stores 120 and shows
                            // "当前120积分>>". The updated user is written back so updateUI shows the
                            // same score later.
                            if(user!=null){
                                requireView().findViewById<TextView>(R.id.tvScore).text = "当前${data}积分>>"
                                user.score = if(TextUtils.isEmpty(data)) 0 else data.toInt()
                                CacheUtil.putObject(activity!!, "user", user)
                            }
                        }else{
                            json.getString("msg").toast(activity!!)
                        }
                    }

                    override fun onError(e: Throwable){
                        if(e is HttpException){
                            e.response().errorBody()!!.string().toast(activity!!)
                        }else{
                            "似乎没网了，请检查您的网络设置".toast(activity!!)
                        }
                    }

                    override fun onComplete(){}
                })
    }
}
