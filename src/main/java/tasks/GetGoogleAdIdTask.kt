/*
 * Answers once with the id; if the lookup throws, this task gives no answer.
 */
package tasks

import app.bridge.MethodResult
import com.fallcsl03.match3.MainActivity
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope

/** Answers [result] with the advertising id. */
class GetGoogleAdIdTask(
    private val activity: MainActivity,
    private val result: MethodResult,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Play services' lookup blocks, so this must run off the main thread.
        result.success(AdvertisingIdClient.getAdvertisingIdInfo(activity).id)
    }
}
