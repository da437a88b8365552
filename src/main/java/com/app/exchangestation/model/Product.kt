/*
 * Holds three titles, image URL, target and innerLink; all defaults allow no-argument
 * construction.
 */
package com.app.exchangestation.model

data class Product(
    var id: String = "",
    var firstTitle: String = "",
    var secondTitle: String = "",
    var imgUrl: String = "",
    var goToUrl: String = "",
    var thirdTitle: String = "",
    var innerLink: Int = 0
)
