// Stand-in for the YLH (GDT, com.qq.e) ad SDK: written from this project's callers; there is never an ad.
package com.qq.e.comm.managers

import android.content.Context

/** SDK start-up (KRApplication). */
object GDTAdSdk {
    var appId: String? = null
        private set

    fun init(context: Context, appId: String) {
        this.appId = appId
    }
}
