package com.ralvonex.ballylive.core

import android.app.ActivityManager
import android.content.Context

object DeviceCapabilities {

    /** Devices at or below this heap (MB) per app get the lighter settings. */
    private const val LOW_MEMORY_CLASS_MB = 192

    /** True on low-RAM devices, where the app should do less in the background. */
    fun shouldReduceLoad(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.isLowRamDevice || activityManager.memoryClass <= LOW_MEMORY_CLASS_MB
    }
}
