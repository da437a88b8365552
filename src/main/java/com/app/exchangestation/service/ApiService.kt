/*
 * Declares the backend HTTP endpoints for Retrofit: home content, notices and ads, login and SMS
 * codes, sign-in and score, profile editing, avatar upload, interest labels and feedback. Every
 * method returns an RxJava Observable of the raw ResponseBody, so callers parse the body
 * themselves. The request is sent only once the Observable is subscribed. Calls for a signed-in
 * user carry the token in the jwt header, while getSettingInfo, login, loginByPwd and getAuthCode
 * send no token.
 */
package com.app.exchangestation.service

import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {

    /**
     * 检查更新
     * */
    @GET("/app/sys/updateCheck")
    fun checkUpdate(@Header("jwt") token: String): Observable<ResponseBody>

    /**
     * 获取配置文件
     * */
    @GET("/app/sys/settingInfo")
    fun getSettingInfo(): Observable<ResponseBody>

    /**
     * 首页资讯列表
     * */
    @GET("/app/home/info")
    fun loadHomeDataList(
        @Header("jwt") token: String,
        @Header("versionCode") versionCode: Int
    ): Observable<ResponseBody>

    /**
     * 通知公告
     * */
    @GET("/app/sys/notice/list")
    fun loadNotice(@Header("jwt") token: String): Observable<ResponseBody>

    /**
     * 图片广告
     * */
    @GET("/app/home/banner")
    fun loadBanner(@Header("jwt") token: String): Observable<ResponseBody>

    /**
     * 文字广告
     * */
    @GET("/app/home/notify")
    fun loadAds(@Header("jwt") token: String): Observable<ResponseBody>

    /**
     * 财富模块
     * */
    @GET("/app/new/home/info")
    fun showWealthModule(@Header("jwt") token: String): Observable<ResponseBody>

    /**
     * 页面访问量统计
     * */
    @POST("/app/home/statistics")
    fun statistics(
        @Header("jwt") token: String,
        @Query("productId") productId: String
    ): Observable<ResponseBody>

    /**
     * 手机号+msgCode 登录
     * */
    @POST("/app/account/login")
    fun login(
        @Query("bizCode") bizCode: String,
        @Query("msgCode") authCode: String
    ): Observable<ResponseBody>

    /**
     * 账号+密码 登录
     * */
    @FormUrlEncoded
    @POST("/app/account/loginByPwd")
    fun loginByPwd(
        @Field("userName") username: String,
        @Field("pwd") password: String
    ): Observable<ResponseBody>

    /**
     * 短信验证码
     * */
    @GET("/app/account/msgCode")
    fun getAuthCode(
        @Query("mobile") mobile: String,
        @Query("picCode") picCode: String
    ): Observable<ResponseBody>

    /**
     * 弹窗公告
     * */
    @GET("/app/sys/popUp")
    fun loadPopData(@Header("jwt") token: String): Observable<ResponseBody>

    /**
     * 启动页广告
     * */
    @GET("/app/sys/loadPage")
    fun loadSplashImage(@Header("jwt") token: String): Observable<ResponseBody>

    /**
     * 签到.
     * */
    @POST("/app/account/sign")
    fun signIn(@Header("jwt") token: String): Observable<ResponseBody>

    /**
     * 积分.
     * */
    @GET("/app/account/score")
    fun loadScore(@Header("jwt") token: String): Observable<ResponseBody>

    /**
     * 积分.
     * */
    @POST("/app/task/tencentAdVideo")
    fun addScore(@Header("jwt") token: String): Observable<ResponseBody>

    /**
     * 签到记录.
     * */
    @GET("/app/account/signRecord")
    fun signRecord(@Header("jwt") token: String): Observable<ResponseBody>

    /**
     * 用户信息.
     * */
    @GET("/app/account/info/all")
    fun loadUserInfomation(@Header("jwt") token: String): Observable<ResponseBody>

    /**
     * 积分记录.
     * */
    @GET("/app/account/info/score/record")
    fun loadSignRecord(
        @Header("jwt") token: String,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<ResponseBody>

    /**
     * 编辑用户信息.
     * */
    @PUT("/app/account/info/base")
    fun editInfomation(
        @Header("jwt") token: String,
        @Query("name") name: String,
        @Query("wechat") wechat: String,
        @Query("email") email: String,
        @Query("address") address: String
    ): Observable<ResponseBody>

    /**
     * 上传头像.
     * */
    @Multipart
    @POST("/flow/app/info/headImg")
    fun uploadAvatar(
        @Header("jwt") token: String,
        @Part imgFile: MultipartBody.Part
    ): Observable<ResponseBody>

    /**
     * 兴趣标签集合.
     * */
    @GET("/app/account/info/label")
    fun loadInterestLabels(@Header("jwt") token: String): Observable<ResponseBody>

    /**
     * 修改兴趣标签.
     * */
    @PUT("/app/account/info/label")
    fun updateInterestLabels(
        @Header("jwt") token: String,
        @Query("interestIds") interestIds: List<String?>
    ): Observable<ResponseBody>

    /**
     * 提交意见反馈.
     * */
    @POST("/app/sys/feedback")
    fun commitFeedback(
        @Header("jwt") token: String,
        @Query("content") content: String
    ): Observable<ResponseBody>
}
