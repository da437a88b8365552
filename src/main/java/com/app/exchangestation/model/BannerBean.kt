/*
 * Describes one banner: its image source, target URL and innerLink flag.
 */
package com.app.exchangestation.model

data class BannerBean(
    var id: String = "",
    var imgSrc: String = "",
    var goToUrl: String = "",
    var innerLink: Int = 0
)
