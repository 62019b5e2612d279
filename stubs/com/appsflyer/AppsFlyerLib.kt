// Stand-in for the AppsFlyer attribution SDK, an ad service that is not rebuilt here: it keeps
// the customer user id and makes this install's AppsFlyer id once.
package com.appsflyer

import android.content.Context
import java.util.UUID

class AppsFlyerLib private constructor() {
    private var customerUserId: String? = null
    private val appsFlyerUID by lazy { UUID.randomUUID().toString() }

    fun setCustomerUserId(id: String) {
        customerUserId = id
    }

    fun getCustomerUserId(): String? = customerUserId

    /**
     * Kept in memory only, whereas the SDK keeps the id across launches.
     */
    fun getAppsFlyerUID(context: Context): String = appsFlyerUID

    companion object {
        private val instance = AppsFlyerLib()

        fun getInstance() = instance
    }
}
