/*
 * Helpers that check whether an Intent resolves to an activity and read the class name of the top
 * running activity.
 */
package com.hzy.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

object ActivityUtil {

    /** 通过Intent判断是否存在Activity */
    fun existActivity(
        context:Context,
        intent: Intent
    ): Boolean {
        return intent.resolveActivity(context.packageManager) != null
    }

    /**
     * 获取类名
     */
    fun getCurrentActivityName(
        activity: Activity
    ):String{
        val am: ActivityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only one task is requested; get(0) throws if the list is empty, and !! throws if
        // topActivity is null.
        val currentActivity: ComponentName = am.getRunningTasks(1).get(0).topActivity!!
        return currentActivity.className
    }

}
