// Stand-in for Tencent's StatService analytics SDK, which no registry serves: it keeps the one call
// the app makes and sends nothing anywhere.
package com.tencent.stat

import android.app.Application

object StatService {
    /**
     * Empty body: registers no lifecycle callbacks, unlike Tencent's SDK.
     */
    @JvmStatic
    fun registerActivityLifecycleCallbacks(app: Application) {
    }
}
