/*
 * Holds an image source, target string and innerLink integer, defaulting to zero.
 */
package com.app.exchangestation.model

data class PopDialogData(
    var id: String = "",
    var imgSrc: String = "",
    var goToUrl: String = "",
    var innerLink: Int = 0
)
