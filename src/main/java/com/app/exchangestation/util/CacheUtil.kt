package com.app.exchangestation.util

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON

/**
 * 本地缓存：SharedPreferences，对象以JSON保存
 */
object CacheUtil {

    private const val FILE_NAME = "exchange_station_cache"

    private fun sp(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun getString(context: Context, key: String): String? = sp(context).getString(key, null)

    fun putString(context: Context, key: String, value: String?) {
        sp(context).edit().putString(key, value).commit()
    }

    fun getInt(context: Context, key: String): Int = sp(context).getInt(key, 0)

    fun putInt(context: Context, key: String, value: Int) {
        sp(context).edit().putInt(key, value).commit()
    }

    fun getBoolean(context: Context, key: String): Boolean = sp(context).getBoolean(key, false)

    fun putBoolean(context: Context, key: String, value: Boolean) {
        sp(context).edit().putBoolean(key, value).commit()
    }

    fun <T> getObject(context: Context, key: String, clazz: Class<T>): T? {
        val json = getString(context, key) ?: return null
        return try {
            JSON.parseObject(json, clazz)
        } catch (e: Exception) {
            null
        }
    }

    fun putObject(context: Context, key: String, obj: Any?) {
        putString(context, key, JSON.toJSONString(obj))
    }

    fun clearStringData(context: Context, key: String) {
        sp(context).edit().remove(key).commit()
    }

    fun clearAllData(context: Context) {
        sp(context).edit().clear().commit()
    }
}
