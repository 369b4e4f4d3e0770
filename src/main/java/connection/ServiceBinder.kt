/*
 * Starts the bind to FullTranslateService in a given package, sending this app's key, secret and
 * package name. It also holds the set of referrer packages that TranslateBinder keeps up to date.
 */
package connection

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import callback.TranslateResultListener
import com.cylerex.inner.overlay.aidl.FullTranslateService
import com.cylerex.open.global.GlobalTranslateApi
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Binds the translator package's FullTranslateService with this app's keys and package name.
 */
object ServiceBinder {
    fun bind(context: Context, packageName: String, callback: TranslateResultListener?, connection: ServiceConnection) {
        val appContext = context.applicationContext
        // The class name is this library's own FullTranslateService, so the target package must
        // contain the same class.
        val intent = Intent().setClassName(packageName, FullTranslateService::class.java.name)
            .putExtra("app_key", GlobalTranslateApi.appKey)
            .putExtra("app_secret", GlobalTranslateApi.appSecret)
            .putExtra("referrener", appContext.packageName)
        // bindService returns false when the service cannot be bound. The listener then hears
        // false at once, so the caller can translate locally.
        if (!appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            callback?.onResult(false)
        }
    }
}

/**
 * The packages of the apps this process translates for (the referrers of TranslateBinder).
 */
object ServiceConnectionHolder {
    /**
     * It holds immutable sets that each update replaces, and collectors see every new set.
     */
    val packageNames = MutableStateFlow<Set<String>>(emptySet())
}
