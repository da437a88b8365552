package com.hzy.permissions

import android.content.pm.PackageManager
import android.util.SparseArray
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Runtime permissions in one call:
 * - all already held: [PermissionCallback.granted] at once;
 * - otherwise they are requested (through a headless Fragment added to the activity) and the
 *   answer gives granted() when all are granted, goSettings() when one of the refused ones may no
 *   longer be asked for (refused for good: only the system settings can grant it), else denied().
 */
object LarkPermissions {

    private const val FRAGMENT_TAG = "com.hzy.permissions.LarkPermissions"

    interface PermissionCallback {
        fun granted()
        fun denied()
        fun goSettings()
    }

    fun requestPermission(
        activity: FragmentActivity,
        callback: PermissionCallback,
        vararg permissions: String
    ) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            callback.granted()
            return
        }
        val manager = activity.supportFragmentManager
        var fragment = manager.findFragmentByTag(FRAGMENT_TAG) as? PermissionFragment
        if (fragment == null) {
            fragment = PermissionFragment()
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss()
        }
        fragment.request(missing.toTypedArray(), callback)
    }

    /** Headless fragment that asks for the permissions and hands the answer to the callback. */
    class PermissionFragment : Fragment() {
        private val callbacks = SparseArray<PermissionCallback>()
        private var nextRequestCode = 1

        fun request(permissions: Array<String>, callback: PermissionCallback) {
            val requestCode = nextRequestCode
            // Fragment request codes must fit in 16 bits.
            nextRequestCode = if (nextRequestCode >= 0xfff0) 1 else nextRequestCode + 1
            callbacks.put(requestCode, callback)
            requestPermissions(permissions, requestCode)
        }

        override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
        ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            val callback = callbacks.get(requestCode) ?: return
            callbacks.remove(requestCode)
            // An empty answer means the request was interrupted: treat it as refused.
            if (permissions.isEmpty() || grantResults.isEmpty()) {
                callback.denied()
                return
            }
            val refused = permissions.filterIndexed { index, _ ->
                index >= grantResults.size || grantResults[index] != PackageManager.PERMISSION_GRANTED
            }
            when {
                refused.isEmpty() -> callback.granted()
                refused.any { !shouldShowRequestPermissionRationale(it) } -> callback.goSettings()
                else -> callback.denied()
            }
        }
    }
}
