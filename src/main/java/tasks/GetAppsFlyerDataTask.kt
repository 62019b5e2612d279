/*
 * Reads both ids from the shared AppsFlyerLib instance and answers once, with a one-element list
 * that holds the map; nothing in it suspends.
 */
package tasks

import app.bridge.MethodResult
import com.appsflyer.AppsFlyerLib
import com.fallcsl03.match3.MainActivity
import kotlinx.coroutines.CoroutineScope

/** Answers [result] with this install's AppsFlyer id and the customer user id set, if any. */
class GetAppsFlyerDataTask(
    private val activity: MainActivity,
    private val result: MethodResult,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val appsFlyer = AppsFlyerLib.getInstance()
        result.success(
            mapOf(
                "appsFlyerId" to appsFlyer.getAppsFlyerUID(activity),
                "customerUserId" to appsFlyer.getCustomerUserId(),
            ),
        )
    }
}
