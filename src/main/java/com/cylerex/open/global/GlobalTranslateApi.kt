/*
 * Holds one process-wide TranslateImpl and forwards configuration and start/stop requests to it.
 * init must run first, because every setter goes through mApiImpl and does nothing while it is
 * null. startGlobalTranslate binds to a fixed external package with a TranslateCallback.
 * stopGlobalTranslate reports the done code, binds with an unbind callback and tears down the
 * projection service, image cache and bitmap translator. destroy reports done, detaches the
 * listeners and resets the init flag so init can run again. Internal getters let other classes
 * read the credentials and report codes through the same callback.
 */
package com.cylerex.open.global

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.MainThread
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.translate.kv.KeyValue
import cache.ImageCacheUtils
import connection.ServiceBinder
import connection.TranslateCallbackConnection
import connection.TranslateUnbindCallback
import log.AppLog
import translate.TranslateCallback
import translate.TranslateImpl
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Global translation API.
 */
@Keep
object GlobalTranslateApi {
    const val TAG = "Hi-GT"

    //error code
    const val ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE = -100
    const val ERROR_CODE_APP_KEY = -102
    const val ERROR_CODE_APP_SECRET = -103
    private var mApiImpl: TranslateImpl? = null

    //Translation completion code
    const val FLAT_CODE_TRANSLATE_DONE = 100

    //Enter the translation page code
    const val FLAT_CODE_ENTER_TRANSLATE_PAGE = 101

    const val FLAG_TYPE_SCREENSHOT_ONLY = 1
    const val FLAG_TYPE_ACCESSIBILITY_ONLY = 2
    const val FLAG_TYPE_ORDER = 4

    /**
     * Makes sure only one init call per init/destroy cycle stores credentials; destroy sets it
     * back to false.
     */
    private val isInit: AtomicBoolean = AtomicBoolean(false)

    internal var animationType = 6


    /**
     * 在使用前先初始化.
     * @param key    申请的 key
     * @param secret 申请的 secret
     */
    @JvmStatic
    @Keep
    fun init(key: String, secret: String, callback: ICallback? = null) {
        // A second init before destroy returns here, so a new key, secret or callback is dropped
        // rather than applied.
        if (!isInit.compareAndSet(false, true)) {
            return
        }
        // The instance survives destroy, so after a new init the old languages and OCR settings
        // remain and only the key, secret and callback are replaced.
        if (mApiImpl == null) {
            mApiImpl = TranslateImpl()
        }
        mApiImpl?.apply {
            appKey = key
            appSecret = secret
            this.callback = callback
        }
    }

    @JvmStatic
    @Keep
    fun setCallback(callback: ICallback? = null) {
        // Ignored before init because mApiImpl is still null.
        mApiImpl?.callback = callback
    }

    /**
     * 是否初始化成功.
     * @return true-初始化成功
     */
    @JvmStatic
    @Keep
    fun isInit(): Boolean {
        return isInit.get()
    }

    @JvmStatic
    @Keep
    fun destroy() {
        // Sent while the callback is still set, so the caller hears it.
        translateDoneState()
        if (mApiImpl != null) {
            mApiImpl?.callback = null
            mApiImpl?.resultListener = null
            mApiImpl?.serviceCallback = null
            AppLog.logger.i("destroy...")
        }
        // Resetting the flag last lets a later init store new credentials on the same
        // implementation.
        isInit.compareAndSet(true, false)
    }

    @JvmStatic
    @Keep
    fun setAnimationType(animationType: Int) {
        this.animationType = animationType
    }

    /**
     * 设置翻译源语言与翻译的目标语言.
     */
    @JvmStatic
    @Keep
    fun setLanguageTag(source: String? = null, target: String? = null) {
        mApiImpl?.let {
            // Each language is saved to shared preferences only when it is non-null and the monkey
            // test tool is not running. The in-memory field is overwritten in every case, so
            // passing null clears it without touching the stored value.
            if (null != source && !ActivityManager.isUserAMonkey()) {
                KeyValue.defaultSharedPrefer()?.edit()?.putString("KEY_LANGUAGE_FROM", source)?.apply()
            }
            it.sourceLanguage = source

            if (null != target && !ActivityManager.isUserAMonkey()) {
                KeyValue.defaultSharedPrefer()?.edit()?.putString("KEY_LANGUAGE_TO", target)?.apply()
            }
            it.targetLanguage = target
        }
    }

    /**
     * 设置局部翻译时的语言设置
     * @param partSourceLanguage：源语言，就是原始语言
     * @param partTargetLanguage：目标语言，就是要翻译成的语言
     */
    @JvmStatic
    @Keep
    fun setPartTranslateLanguageTag(partSourceLanguage: String? = null, partTargetLanguage: String? = null) {
        mApiImpl?.apply {
            this.partSourceLanguage = partSourceLanguage
            this.partTargetLanguage = partTargetLanguage
        }
    }

    /**
     * 启动划取翻译.
     * @param context 上下文
     */
    @JvmStatic
    @Keep
    fun startGlobalTranslate(context: Context, flagType: Int = FLAG_TYPE_ORDER) {
        // Before init there is no implementation, and the call returns without reporting any
        // result.
        val apiImpl = mApiImpl ?: return
        val packageName = "com.zaz.translate"
        val appContext = context.applicationContext
        // A weak reference to the application context keeps any Activity passed in from being
        // held.
        apiImpl.contextRef = WeakReference(appContext)
        val callback = TranslateCallback(
            apiImpl,
            apiImpl.requestId,
            appContext, flagType
        )
        // If the host app is itself the target package, or binding throws SecurityException, no
        // bind happens and the callback gets onResult(false) directly. When bind returns normally,
        // this method returns without calling onResult.
        if (packageName != appContext.packageName) {
            try {
                ServiceBinder.bind(
                    appContext,
                    packageName,
                    callback,
                    TranslateCallbackConnection(callback, appContext)
                )
                return
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }
        callback.onResult(false)
    }

    @JvmStatic
    @Keep
    fun startGlobalTranslateKeyboard(context: Context) {
        val intent = Intent(context, ProjectionPermissionActivity::class.java)
        intent.putExtra("keyboard", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    @MainThread
    @JvmStatic
    @Keep
    fun stopGlobalTranslate(context: Context): Boolean {
        val tid = Thread.currentThread().id
        val mainTid = Looper.getMainLooper().thread.id
        // Called off the main thread or before init, it returns false and does nothing else.
        if (tid != mainTid) {
            return false
        }
        if (mApiImpl == null) {
            return false
        }
        AppLog.logger.i("stopGlobalTranslate")
        mApiImpl?.contextRef = WeakReference(context.applicationContext)
        // Reports the done code before teardown, while the callback is still attached.
        translateDoneState()

        val packageName = "com.zaz.translate"
        if (packageName != context.packageName) {
            try {
                // Binds with a null callback and an unbind callback. This is skipped when the host
                // is the target package, and a SecurityException is only printed; in both cases
                // teardown continues.
                ServiceBinder.bind(
                    context,
                    packageName,
                    null,
                    TranslateUnbindCallback(null)
                )
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }

        ImageCacheUtils.clearCache(context)
        context.stopService(Intent(context, MediaProjectionService::class.java))

        // Marks the current translator as destroyed before dropping the reference, so the old
        // instance carries the flag even if another reference to it remains.
        mApiImpl?.bitmapTranslator?.destroyed = true
        mApiImpl?.bitmapTranslator = null
        return true
    }

    /**
     * 设置日志开关，true-开，false-关
     * @param enabled true-开，false-关
     */
    @JvmStatic
    @Keep
    fun setLogEnable(enabled: Boolean = true) {
        AppLog.logEnable = enabled
    }

    /**
     * ocr是否使用google官方.
     * @param enable true-开，false-关
     */
    @JvmStatic
    @Keep
    fun setGoogleOcrEnable(enable: Boolean = false) {
        mApiImpl?.googleOcrEnable = enable
    }

    /**
     * 设置google ocr的调试开关.
     * @param dubugEnable true-是，false-否
     */
    @JvmStatic
    @Keep
    fun setGoogleOcrDebug(dubugEnable: Boolean = false) {
        mApiImpl?.googleOcrDebug = dubugEnable
    }

    /**
     * 设置google的license
     */
    @JvmStatic
    @Keep
    fun setGoogleOcrKey(key: String?) {
        mApiImpl?.googleOcrKey = key
    }

    /**
     * 多少分钟后自动关闭
     * @param minute 分钟单位
     */
    @JvmStatic
    @Keep
    fun setTimeDownMinute(minute: Int?) {
        mApiImpl?.timeDownMinute = minute
    }

    internal val appKey: String? get() {
        if (mApiImpl == null) {
            return null
        }
        // When init never set a key, this reports ERROR_CODE_APP_KEY and falls back to an empty
        // string. A null result only means no implementation exists.
        return mApiImpl?.appKey ?: run {
            mApiImpl?.notifyCallback(ERROR_CODE_APP_KEY, "Please call GlobalTranslateApi.init() first!")
            ""
        }
    }

    internal val appSecret: String? get() {
        if (mApiImpl == null) {
            return null
        }
        // Same pattern as appKey, reporting ERROR_CODE_APP_SECRET instead.
        return mApiImpl?.appSecret ?: run {
            mApiImpl?.notifyCallback(ERROR_CODE_APP_SECRET, "Please call GlobalTranslateApi.init() first!")
            ""
        }
    }

    internal fun callback(code: Int, msg: String?) {
        mApiImpl?.notifyCallback(code, msg)
    }

    /**
     * 通知翻译完成.
     */
    internal fun translateDoneState() {
        // Sends code 100 through the same notifyCallback path as the error codes.
        callback(FLAT_CODE_TRANSLATE_DONE, "done")
    }

    val sourceLanguage: String?
        get() = mApiImpl?.sourceLanguage

    val targetLanguage: String?
        get() = mApiImpl?.targetLanguage

    val partTranslateTargetLanguage: String?
        get() = mApiImpl?.partTargetLanguage

    val partTranslateSourceLanguage: String?
        get() = mApiImpl?.partSourceLanguage

    internal val impl: TranslateImpl?
        get() = mApiImpl
}
