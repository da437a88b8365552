package com.app.exchangestation.model

/**
 * 启动画面广告
 */
data class Splash(
        var goToUrl: String="",//点击后要跳转的地址
        var imgSrc:String="", //图片
        var showTimeSecond:Long = 0L,//广告要展示的时间
        var innerLink:Int=0 //是否内链
)
