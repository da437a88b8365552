/*
 * Holds one integer score with detail, time text and type.
 */
package com.app.exchangestation.model

data class ScoreRecord(
    var id: String = "",
    var score: Int = 0,
    var detail: String = "",
    var time: String = "",
    var type: Int = 0
)
