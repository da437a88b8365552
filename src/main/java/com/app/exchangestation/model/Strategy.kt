/*
 * Describes a titled entry with an image URL, a target URL and an integer inner-link flag.
 */
package com.app.exchangestation.model

data class Strategy(
        var title :String ="",
        var imgUrl :String ="",
        var gotoUrl :String ="",
        var innerLink :Int =0
)
