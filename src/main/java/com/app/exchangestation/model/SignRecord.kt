/*
 * Holds one month's sign-in days, keyed by year and month strings, plus an ad link.
 */
package com.app.exchangestation.model

data class SignRecord(
        var year: String ="",
        var month: String ="",
        var days: MutableList<String> =ArrayList(),
        var adUrl:String = "" //签到的广告链接
)
