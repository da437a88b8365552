/*
 * Builds and checks an 8-digit code tied to a phone number. Positions 2, 3, 5 and 6 hold the
 * absolute differences of fixed digit pairs of the number. The other four positions are random and
 * never checked.
 */
package com.app.exchangestation.util

import kotlin.math.abs

// 特殊手机号-特殊验证码规则
object CodeUtil {

    /**
     * The mobile string needs at least 10 characters. For 13812345678 the pairs give |8-7|=1,
     * |1-5|=4, |3-1|=2 and |4-1|=3, so the code is ??14?23?, with a random digit at each ?.
     */
    fun createMagicCode(mobile: String): String {
        val builder = StringBuilder()
        val m3 = mobile[0]
        val m5 = mobile[2]
        val m6 = mobile[3]
        val m8 = mobile[5]
        val m9 = mobile[6]
        val m10 = mobile[7]
        val m12 = mobile[9]
        builder.append(getRandom())
            .append(getRandom())
            .append(reduce(m5, m12))
            .append(reduce(m6, m10))
            .append(getRandom())
            .append(reduce(m8, m3))
            .append(reduce(m9, m6))
            .append(getRandom())
        return builder.toString()
    }

    fun isMagicCode(mobile: String, code: String?): Boolean {
        if (code.isNullOrEmpty() || code.length != 8) {
            return false
        }
        // Subtracting 48, the character code of '0', turns each digit character into its value.
        val c2: Int = code[2].code - 48
        val c3: Int = code[3].code - 48
        val c5: Int = code[5].code - 48
        val c6: Int = code[6].code - 48

        val m3: Char = mobile[0]
        val m5: Char = mobile[2]
        val m6: Char = mobile[3]
        val m8: Char = mobile[5]
        val m9: Char = mobile[6]
        val m10: Char = mobile[7]
        val m12: Char = mobile[9]

        return reduce(m5, m12) == c2
                && reduce(m6, m10) == c3
                && reduce(m8, m3) == c5
                && reduce(m9, m6) == c6
    }

    private fun getRandom(): Int {
        return (Math.random() * 10).toInt()
    }

    private fun reduce(c1: Char, c2: Char): Int {
        return abs(c1 - c2)
    }
}
