/*
 * Holds one home tab's name, image URL and its article, popular-product and product lists, each
 * defaulting to empty.
 */
package com.app.exchangestation.model

import java.io.Serializable

data class HomeData(
    var homeTypeImgUrl: String = "",
    var homeTypeName: String = "",
    var articleList: List<Strategy> = ArrayList(),
    var popularProductList: List<Product> = ArrayList(),
    var productList: List<Product> = ArrayList()
) : Serializable
