// Stand-in for Google Play services' advertising id client, which is not rebuilt here: one random
// advertising id, made the first time and kept.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String)

    private val info by lazy { Info(UUID.randomUUID().toString()) }

    /**
     * Unlike Play services, this never blocks or throws, even on the main thread.
     */
    fun getAdvertisingIdInfo(context: Context): Info = info
}
