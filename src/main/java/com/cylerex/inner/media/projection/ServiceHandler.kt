/*
 * Runs the recording countdown on serviceHandler's thread. MSG_START replaces any timer with a
 * RecordingTimer, MSG_RESTART re-arms MSG_START 3 s later unless one is pending, and MSG_STOP
 * cancels the timer.
 */
package com.cylerex.inner.media.projection

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.cylerex.inner.media.projection.MediaProjectionService.Companion.MSG_RESTART
import com.cylerex.inner.media.projection.MediaProjectionService.Companion.MSG_START
import com.cylerex.inner.media.projection.MediaProjectionService.Companion.MSG_STOP
import com.cylerex.inner.media.projection.MediaProjectionService.Companion.RESTART_DURATION
import com.cylerex.inner.media.projection.MediaProjectionService.Companion.SKY_TICK_TAG
import com.cylerex.open.global.GlobalTranslateApi
import log.AppLog
import screen.RecordingTimer

class ServiceHandler(val service: MediaProjectionService, looper: Looper) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            MSG_START -> {
                // Defaults to 5 minutes when no impl is set.
                val minute = GlobalTranslateApi.impl?.timeDownMinute ?: 5
                service.cancelTimer()
                AppLog.d(SKY_TICK_TAG, "startTimeDown, minute:$minute")
                // For example, 5 minutes gives 300000 ms; the Long literal makes the final
                // multiplication a Long.
                service.countDownTimer = RecordingTimer(service, minute * 60 * 1000L)
                service.countDownTimer?.start()
            }
            MSG_RESTART -> {
                AppLog.d(SKY_TICK_TAG, "restartTimeDown")
                // service.serviceHandler is this handler, so a burst of restarts leaves one
                // pending MSG_START.
                if (service.serviceHandler.hasMessages(MSG_START).not()) {
                    service.serviceHandler.sendEmptyMessageDelayed(MSG_START, RESTART_DURATION)
                }
            }
            MSG_STOP -> {
                service.cancelTimer()
            }
        }
    }
}
