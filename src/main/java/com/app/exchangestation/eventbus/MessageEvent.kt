/*
 * Defines an event carrying an integer type code and optional payload, posted through EventBus,
 * with named constants for each event type.
 */
package com.app.exchangestation.eventbus

class MessageEvent(val eventType: Int,val data: Any?) {
    companion object{
        const val ON_BACK_PRESSED=1

        const val LOAD_USER_INFOMATION = 2

        const val REFRESH_HOME_DATA = 3

        const val SELECTED_STRATEGY_TAB = 4

        const val UPDATE_SIGN_DATA = 5

        const val SELECTED_POINTS_MALL_TAB = 6

        const val CLOSE_MAIN_PAGE = 7

        const val LOAD_SCORE = 8

        const val SELECTED_WEALTH = 9
    }

}
