/*
 * Mutable user profile holding points, sign-in streak, today's sign-in flag, VIP state and
 * interest labels; every field has a default, so User() with no arguments is valid.
 */
package com.app.exchangestation.model

/**
 * Only userId, name and headImgSrc are nullable; the other strings default to empty, numbers to
 * zero and flags to false.
 */
data class User(
        var userId: String? = null,
        var name: String? = null,// nickname 昵称
        var mobile:String = "" ,
        var score:Int =0 , //积分
        var address:String  = "", //地址
        var code:String  = "",
        var wechat:String  = "", //微信号
        var continueSign:Int = 0 ,//已签到天数
        var email :String = "",
        var hasSignToday:Boolean = false,//今天是否已签到
        var headImgSrc:String? =null, //头像
        var interestLabelList:MutableList<InterestLabel>  =ArrayList(), //兴趣标签
        var vip:Boolean = false,  //是否VIP
        var vipName:String = "" ,
        var showWealth:Int = 0
)
