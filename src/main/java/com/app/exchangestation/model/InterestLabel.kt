/*
 * Holds a mutable label whose checked flag starts false until set.
 */
package com.app.exchangestation.model

data class InterestLabel(
    var id: String = "",
    var name: String = "",
    var checked: Boolean = false
)
