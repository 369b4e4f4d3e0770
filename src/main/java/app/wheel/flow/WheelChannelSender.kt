/*
 * Pushes the value 40 into the wheel view's event channel unless it is closed for sending.
 */
package app.wheel.flow

import com.cylerex.inner.overlay.view.wheel.GTWheelView

class WheelChannelSender(private val wheelView: GTWheelView<Any>) {
    suspend fun send() {
        if (!wheelView.eventChannel.isClosedForSend) {
            wheelView.eventChannel.send(40)
        }
    }
}
