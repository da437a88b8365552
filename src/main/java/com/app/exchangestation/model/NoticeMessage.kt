/*
 * Holds a titled text message; every field defaults to empty.
 */
package com.app.exchangestation.model

data class NoticeMessage(
    var id: String = "",
    var title: String = "",
    var content: String = "",
    var createTime: String = ""
)
