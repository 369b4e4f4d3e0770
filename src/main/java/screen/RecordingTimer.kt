/*
 * Counts down the given time, logging every 30 seconds, and stops the service's projection when it
 * ends.
 */
package screen

import android.os.CountDownTimer
import com.cylerex.inner.media.projection.MediaProjectionService
import log.AppLog

class RecordingTimer(
    @JvmField val service: MediaProjectionService,
    millisInFuture: Long
) : CountDownTimer(millisInFuture, 30_000L) {

    override fun onTick(millisUntilFinished: Long) {
        AppLog.log("SkyTick", "millisUntilFinished:$millisUntilFinished")
    }

    override fun onFinish() {
        AppLog.log("SkyTick", "onFinish:")
        service.stopProjection()
    }
}
