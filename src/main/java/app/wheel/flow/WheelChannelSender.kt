package app.wheel.flow

import com.cylerex.inner.overlay.view.wheel.GTWheelView

class WheelChannelSender(private val v: GTWheelView<Any>) {
    suspend fun send() {
        // Sending on a closed channel throws, so this skips it once closed.
        if (!v.eventChannel.isClosedForSend) {
            v.eventChannel.send(40)
        }
    }
}
