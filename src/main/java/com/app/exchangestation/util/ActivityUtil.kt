/*
 * Keeps a process-wide stack of activities so other code can reach the top one, finish some or all
 * of them, or end the app with exitApp, which also kills the process. An activity is tracked only
 * after addActivity, and it leaves the stack through removeActivity or the finish methods.
 */
package com.app.exchangestation.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import java.util.ArrayList
import java.util.Stack
import kotlin.system.exitProcess

object ActivityUtil {

    val activityList = Stack<Activity>()

    /**
     * 添加activity
     */
    fun addActivity(activity: Activity) {
        activityList.add(activity)
    }

    /**
     * 移除activity
     */
    fun removeActivity(activity: Activity) {
        activityList.remove(activity)
    }

    /**
     * 栈顶activity
     */
    fun currentActivity(): Activity {
        // lastElement throws NoSuchElementException when the stack is empty, and the same holds in
        // finishCurrentActivity.
        return activityList.lastElement()
    }

    /**
     * 结束栈顶activity
     */
    fun finishCurrentActivity() {
        val activity = activityList.lastElement()
        activity?.finish()
    }

    /**
     * 结束指定的Activity
     */
    fun finishActivity(activity: Activity) {
        activityList.remove(activity)
        activity.finish()
    }

    /**
     * 结束指定类名的Activity
     */
    fun finishActivity(clz: Class<Any>) {
        // 遍历副本，finishActivity 会修改 activityList
        val iterator = ArrayList(activityList).iterator()
        while (iterator.hasNext()) {
            val activity: Activity = iterator.next()
            // Matches the exact runtime class only, so subclasses of clz keep running.
            if (activity.javaClass == clz) {
                finishActivity(activity)
            }
        }
    }

    /**
     * 结束所有的Activity
     */
    fun finishAllActivity() {
        val iterator = activityList.iterator()
        while (iterator.hasNext()) {
            val activity: Activity = iterator.next()
            // Activities already finishing are skipped, but the whole stack is cleared afterwards
            // either way.
            if (!activity.isFinishing) {
                activity.finish()
            }
        }
        activityList.clear()
    }

    /**
     * 结束除最后一个之外所有的Activity
     */
    fun finishExcludeCurrentPage() {
        // Finishes every entry below the top and rebuilds the stack from the copy. For example,
        // with [A, B, C] and none finishing, A and B are finished and removed from the copy, so
        // [C] becomes the new stack.
        val list = Stack<Activity>()
        list.addAll(activityList)
        val size = activityList.size - 1
        for (index in 0 until size) {
            val activity: Activity = activityList.get(index)
            if (!activity.isFinishing) {
                activity.finish()
                list.remove(activity)
            }
        }
        if (activityList.size > 1) {
            activityList.clear()
            activityList.add(list[0])
        }
    }

    /**
     * 代码退出应用程序(清理所有Activity缓存)
     */
    fun exitApp(context: Context): Unit {
        try {
            finishAllActivity()
            val activityMgr = context
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Exceptions from any step here are swallowed, so a failure leaves the process
            // running.
            activityMgr.restartPackage(context.packageName)
            exitProcess(0)
        } catch (ignore: Exception) {
        }
    }
}
