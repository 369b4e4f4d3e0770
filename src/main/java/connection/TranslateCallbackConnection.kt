/*
 * Two one-shot ServiceConnections. Each makes one transaction in onServiceConnected, reports the
 * outcome and unbinds. The start connection sends START with the caller's mode and a local answer
 * binder, so the service's reply arrives while the call is still running. The stop connection
 * sends STOP and reports only whether the transaction went through.
 */
package connection

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import binder.TranslateBinder
import callback.TranslateResultListener
import com.cylerex.open.global.GlobalTranslateApi
import log.AppLog
import translate.TranslateCallback

/**
 * Asks the bound translator to start a translation in the caller's mode and hands its answer to
 * the callback; anything but a "yes" makes the callback start the translation here.
 */
class TranslateCallbackConnection(
    private val callback: TranslateCallback,
    private val context: Context
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // A local binder created per connection, which handles only ANSWER.
        val answer = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                if (code != TranslateBinder.ANSWER) return super.onTransact(code, data, reply, flags)
                data.enforceInterface(TranslateBinder.DESCRIPTOR)
                // Any non-zero int counts as the translator having taken the translation.
                callback.onResult(data.readInt() != 0)
                return true
            }
        }
        try {
            // A null binder or a transaction the remote side refused counts as a refusal, the same
            // as an ANSWER of 0.
            if (service == null || !TranslateBinder.call(service, TranslateBinder.START, callback.mode, answer)) {
                callback.onResult(false)
            }
        } catch (e: RemoteException) {
            AppLog.e("translate bind failed", e)
            callback.onResult(false)
        }
        // The connection unbinds right after its single exchange, on success and on failure alike.
        context.unbindService(this)
    }

    override fun onServiceDisconnected(name: ComponentName?) {}
}

/**
 * Asks the bound translator to stop, tells the listener whether it could, and unbinds.
 */
class TranslateUnbindCallback(private val listener: TranslateResultListener?) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // A remote exception counts as not stopped.
        val stopped = try {
            service != null && TranslateBinder.call(service, TranslateBinder.STOP)
        } catch (e: RemoteException) {
            AppLog.e("translate unbind failed", e)
            false
        }
        listener?.onResult(stopped)
        // It unbinds through the context held by GlobalTranslateApi.impl, since this connection
        // keeps none of its own.
        GlobalTranslateApi.impl?.contextRef?.get()?.unbindService(this)
    }

    override fun onServiceDisconnected(name: ComponentName?) {}
}
