/*
 * Both ends of a small binder protocol between the host app and the translator package. call
 * marshals an interface token, an int and an optional binder, then transacts. onTransact on the
 * service side checks the token and handles START and STOP. START records the referrer, starts the
 * local translation through GlobalTranslateApi.impl and replies on the caller's binder with ANSWER
 * 1 or 0. STOP posts the stop to the main thread.
 */
package binder

import android.content.Context
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import com.cylerex.open.global.GlobalTranslateApi
import connection.ServiceConnectionHolder
import kotlinx.coroutines.flow.update

/**
 * FullTranslateService's binder. Plain Binder transactions: START (mode, a binder for the answer)
 * runs the translation here for [referrer]; STOP ends it.
 */
class TranslateBinder(private val context: Context, private val referrer: String?) : Binder() {
    companion object {
        const val DESCRIPTOR = "binder.TranslateBinder"
        const val START = FIRST_CALL_TRANSACTION
        const val STOP = FIRST_CALL_TRANSACTION + 1
        const val ANSWER = FIRST_CALL_TRANSACTION + 2

        /** Sends [code] to [remote]; false when the remote side did not take it. */
        fun call(remote: IBinder, code: Int, value: Int = 0, binder: IBinder? = null): Boolean {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                // Every code carries the same layout, token then int then binder, and onTransact
                // must read them in that order.
                data.writeInterfaceToken(DESCRIPTOR)
                data.writeInt(value)
                data.writeStrongBinder(binder)
                // Flags 0 makes the call synchronous, and the boolean is whatever the remote
                // onTransact returned.
                return remote.transact(code, data, reply, 0)
            } finally {
                data.recycle()
                reply.recycle()
            }
        }
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            START -> {
                data.enforceInterface(DESCRIPTOR)
                val mode = data.readInt()
                val answer = data.readStrongBinder()
                // The set is replaced atomically, so a referrer that starts twice is kept once.
                referrer?.let { pkg -> ServiceConnectionHolder.packageNames.update { it + pkg } }
                val impl = GlobalTranslateApi.impl
                impl?.startTranslate(context, mode)
                // The reply is 1 only when impl existed to run the translation. A null impl
                // replies 0, which tells the caller to translate on its own side.
                answer?.let { call(it, ANSWER, if (impl != null) 1 else 0) }
                return true
            }
            STOP -> {
                data.enforceInterface(DESCRIPTOR)
                // The stop and the set removal run later on the main looper, after this
                // transaction has already returned true.
                Handler(Looper.getMainLooper()).post {
                    GlobalTranslateApi.stopGlobalTranslate(context)
                    referrer?.let { pkg -> ServiceConnectionHolder.packageNames.update { it - pkg } }
                }
                return true
            }
        }
        // Unknown codes get Binder's default handling.
        return super.onTransact(code, data, reply, flags)
    }
}
