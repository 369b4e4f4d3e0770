/*
 * Captures the screen through a MediaProjection into a one-image ImageReader, then either hands
 * frames to GlobalTranslateApi for translation or keeps an OCR result that bound clients query by
 * point. onStartCommand only posts the start and capture work to projectionHandler's thread;
 * release is posted there too. Starting a projection arms MSG_START on serviceHandler, which
 * starts a countdown timer. Each capture, screenshot parse or text query posts MSG_RESTART, and
 * stopProjection posts MSG_STOP to cancel the timer. recognizeResult and imageReader are volatile
 * because they are read and written from more than one thread.
 */
package com.cylerex.inner.media.projection

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.ImageReader.OnImageAvailableListener
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.CountDownTimer
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import androidx.annotation.Keep
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cache.ImageCacheUtils
import com.cylerex.inner.overlay.ocr.Block
import com.cylerex.inner.overlay.ocr.VisionRecognizeResult
import com.cylerex.open.global.GlobalTranslateApi
import connection.ServiceConnectionHolder
import java.util.Locale
import log.AppLog
import app.ocr.translate.BitmapTextTranslator
import screen.getStatusBarHeight
import screen.isPointNearRect
import screen.toBitmap

class MediaProjectionService : Service() {

    private val mediaProjectionManager: MediaProjectionManager by lazy {
        getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    /**
     * Projection setup, release and listener-driven frame processing are posted here, so they run
     * one at a time in post order; the binder's screenshot parse is the one path that reads the
     * reader from another thread.
     */
    private val projectionHandler: Handler by lazy {
        HandlerThread("projection_handler").apply {
            start()
        }.run { Handler(this.looper) }
    }

    /**
     * Carries the MSG_START, MSG_RESTART and MSG_STOP timer messages on its own thread;
     * ServiceHandler reaches back through this property to post MSG_START.
     */
    val serviceHandler: ServiceHandler by lazy {
        ServiceHandler(this, HandlerThread("time_tick").apply {
            start()
        }.looper)
    }

    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * These three are set together in startProjection and cleared together in releaseProjection.
     */
    private var virtualDisplay: VirtualDisplay? = null
    @Volatile
    private var imageReader: ImageReader? = null
    private var mediaProjection: MediaProjection? = null

    @Volatile
    private var recognizeResult: VisionRecognizeResult? = null
    /**
     * Taken from the start intent; while true, frames from the listener are dropped in
     * processLatestImage.
     */
    private var requestPermission = false
    var countDownTimer: CountDownTimer? = null

    /**
     * Gives bound clients screenshot parsing and point lookup; each call runs on the caller's
     * thread.
     */
    @Keep
    inner class MediaProjectionBinder(val intent: Intent) : Binder() {
        /**
         * Reads the latest frame and runs OCR on it, replacing recognizeResult, which ends up null
         * when there is no frame or no impl.
         */
        fun startScreenshotParse() {
            screenshotTime = SystemClock.elapsedRealtime()
            AppLog.d(SKY_TAG, "screenshot:$screenshotTime")

            scheduleRestart()
            // Held against releaseProjection, so the reader is not closed while its image is read.
            recognizeResult = synchronized(this@MediaProjectionService) {
                acquireImage(imageReader)?.use { image ->
                    recognizeBitmap(image)
                }
            }
            // A cancel that lands while OCR is running has a later stamp, so the result is
            // dropped; for example, a screenshot at 1000 ms, a cancel at 1500 ms and OCR done at
            // 2000 ms leave null.
            if (cancelTime > screenshotTime) {
                recognizeResult = null
            }
        }

        fun cancelScreenshotParse() {
            recognizeResult = null

            // The stamp lets a startScreenshotParse that is still running see that it was
            // cancelled.
            cancelTime = SystemClock.elapsedRealtime()
            AppLog.d(SKY_TAG, "cancelScreenshot:$cancelTime")
        }

        /**
         * Returns a block whose rect isPointNearRect accepts for (x, y), or null when no result is
         * held; it also defers the timer.
         */
        fun detectText(x: Int, y: Int): Block? {
            AppLog.d(SKY_TAG, "detectText, text:${recognizeResult != null} x:$x, y:$y")
            scheduleRestart()
            // Read once into a local, so a concurrent clear cannot null it between the check and
            // the loop.
            val result = recognizeResult
            val blocks = result?.blocks
            if (result != null && blocks != null) {
                // The last matching block wins
                for (block in blocks.asReversed()) {
                    if (isPointNearRect(block.rect, x, y)) {
                        return block
                    }
                }
            }
            return null
        }
    }

    override fun onBind(intent: Intent): IBinder {
        AppLog.i(TAG, "onBind")
        return MediaProjectionBinder(intent)
    }

    /**
     * A package-changed broadcast whose package is not in ServiceConnectionHolder.packageNames
     * leaves foreground and stops the projection; a missing extra is checked as null in the same
     * way.
     */
    private val packageChangedReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    BROADCAST_ACTION_PACKAGE_CHANGED->{
                        val pkgName = intent.getStringExtra(EXTRA_PACKAGE_NAME)
                        if (ServiceConnectionHolder.packageNames.value.contains(pkgName).not()) {
                            stopForeground(true)
                            stopProjection()
                        }
                    }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        //监听页面切换变化
        LocalBroadcastManager.getInstance(this).registerReceiver(packageChangedReceiver,
            IntentFilter(BROADCAST_ACTION_PACKAGE_CHANGED)
        )

        getStatusBarHeight(this)


    }

    /**
     * Dispatches on the intent action; the detect-start and remove-overlay actions do nothing, and
     * START_NOT_STICKY keeps the system from recreating the service with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLog.i(
            TAG,
            "onStartCommand, flags:$flags, startId:$startId, action:${intent?.action}"
        )
        when (intent?.action) {
            ACTION_START_MEDIA_PROJECTION -> {
                // The notification has minimum priority on an importance-NONE channel and uses id
                // 100, which onDestroy cancels.
                val notification = NotificationCompat.Builder(
                    applicationContext,
                    MEDIA_PROJECTION_CHANNEL_ID
                ).setSmallIcon(android.R.drawable.ic_menu_camera)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                    .setNumber(0)
                    .build()
                val channel = NotificationChannelCompat.Builder(
                    MEDIA_PROJECTION_CHANNEL_ID,
                    NotificationManagerCompat.IMPORTANCE_NONE
                ).setName(MEDIA_PROJECTION_CHANNEL_NAME).setDescription("media projection")
                    .setShowBadge(false)
                    .setLightsEnabled(false)
                    .setVibrationEnabled(false)
                    .build()
                val notificationManager = NotificationManagerCompat.from(applicationContext)
                notificationManager.createNotificationChannel(channel)
                // startForeground runs before the projection is created, which newer Android
                // versions require for getMediaProjection.
                startForeground(100, notification)
                projectionHandler.post { startProjection(intent, this) }
            }
            ACTION_CAPTURE_SNAPSHOT -> {

                // Runs on the projection thread 200 ms later and reads whatever frame the reader
                // holds at that moment.
                projectionHandler.postDelayed({
                    captureFrame(this)
                }, 200)


            }
            ACTION_DETECT_TEXT_START -> {

            }
            ACTION_DETECT_TEXT_STOP -> {
                // After this, detectText returns null until another screenshot parse.
                recognizeResult = null
            }
            ACTION_REMOVE_OVERLAY -> {

            }
        }
        return START_NOT_STICKY
    }


    override fun onDestroy() {
        stopProjection()
        // quitSafely still runs the release that stopProjection has just posted.
        projectionHandler.looper.quitSafely()
        serviceHandler.looper.quitSafely()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(packageChangedReceiver)
        NotificationManagerCompat.from(applicationContext).cancel(100)
        super.onDestroy()
    }

    /**
     * Reset only in startProjection, so onImageAvailable schedules processLatestImage once per
     * projection start.
     */
    private var captureScheduled = false
    /**
     * Delay before that one processing; startProjection sets it to 200 ms.
     */
    private var captureDelay = 200L

    private val imageListener by lazy {
        OnImageAvailableListener { reader ->
            onImageAvailable(this, reader)
        }
    }

    /**
     * When the projection ends outside this code, the callback reports translation done and tears
     * down; it runs on projectionHandler, where it was registered.
     */
    private val projectionCallback by lazy {
        object : MediaProjection.Callback() {
            override fun onStop() {
                super.onStop()
                GlobalTranslateApi.translateDoneState()
                stopProjection()
            }
        }
    }

    /**
     * Release is posted, so it queues behind frame work already on the projection thread, while
     * the flag and result clear at once; MSG_STOP cancels the timer 3 s later unless one is
     * already pending.
     */
    internal fun stopProjection() {
        AppLog.i(TAG, "stopMediaProjection.")
        projectionHandler.post { releaseProjection(this) }
        isRecording = false
        recognizeResult = null
        if (serviceHandler.hasMessages(MSG_STOP).not()) {
            serviceHandler.sendEmptyMessageDelayed(MSG_STOP, RESTART_DURATION)
        }
    }

    /**
     * Keeps at most one MSG_RESTART pending, so calls within the 3 s window merge into one
     * restart.
     */
    private fun scheduleRestart() {
        if (serviceHandler.hasMessages(MSG_RESTART).not()) {
            serviceHandler.sendEmptyMessageDelayed(MSG_RESTART, RESTART_DURATION)
        }
    }

    companion object {

        /**
         * True from a successful startProjection until stopProjection.
         */
        @JvmField
        @Keep
        var isRecording = false

        private const val TAG = "Service"
        private const val SKY_TAG = "Sky"
        const val SKY_TICK_TAG = "SkyTick"

        const val MSG_START = 11
        const val MSG_STOP = 12
        const val MSG_RESTART = 13
        /**
         * Delay in milliseconds for all three timer messages.
         */
        const val RESTART_DURATION = 3000L

        private const val ACTION_START_MEDIA_PROJECTION = "action_start_media_projection"
        internal const val ACTION_CAPTURE_SNAPSHOT = "action_capture_snapshot"
        private const val ACTION_DETECT_TEXT_START = "action_detect_text_start"
        private const val ACTION_DETECT_TEXT_STOP = "action_detect_text_stop"
        private const val ACTION_REMOVE_OVERLAY = "action_remove_overlay"

        private const val KEY_RESULT_CODE = "result_code"
        private const val IS_REQUEST_PERMISSION = "isRequestPermission"
        private const val KEY_DATA = "data"

        internal const val BROADCAST_ACTION_PACKAGE_CHANGED =
            "com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED"
        internal const val EXTRA_PACKAGE_NAME = "extra_package_name"

        private const val MEDIA_PROJECTION_CHANNEL_ID = "media_projection_channel_id"
        private const val MEDIA_PROJECTION_CHANNEL_NAME = "media_projection_channel_name"

        /**
         * Does nothing when the intent has no KEY_DATA extra; resultCode defaults to 0.
         */
        private fun startProjection(intent: Intent, service: MediaProjectionService) {
            val resultCode = intent.getIntExtra(KEY_RESULT_CODE, 0)

            service.requestPermission = intent.getBooleanExtra(IS_REQUEST_PERMISSION,false)

            val data = intent.getParcelableExtra<Intent?>(KEY_DATA)
            if (data != null) {
                // Cleared so the first frame of the new projection schedules processing again.
                service.captureScheduled = false
                service.captureDelay = 200
                // A projection still held from an earlier start is released first.
                releaseProjection(service)

                AppLog.i(TAG, "startProjection:$resultCode")

                val projectionManager = service.mediaProjectionManager
                service.mediaProjection = projectionManager.getMediaProjection(resultCode, data)
                service.mediaProjection?.registerCallback(
                    service.projectionCallback,
                    service.projectionHandler
                )

                // getRealMetrics includes the system bars, so the reader gets the full physical
                // size in the current orientation.
                val metrics = DisplayMetrics()
                (service.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                    .getRealMetrics(metrics)

                val width = metrics.widthPixels
                val height = metrics.heightPixels

                // With maxImages 1, a frame must be closed before the next acquire succeeds;
                // recognizeImage and startScreenshotParse close theirs through use.
                service.imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1)
                service.virtualDisplay = service.mediaProjection?.createVirtualDisplay(
                    "record_screen", width, height, Resources.getSystem().displayMetrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
                            or DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    service.imageReader?.surface, null, service.projectionHandler
                )
                // The listener runs on the projection thread, in order with the other posted work.
                service.imageReader?.setOnImageAvailableListener(service.imageListener, service.projectionHandler)
                isRecording = true
                // After 3 s, MSG_START starts the recording countdown.
                if (!service.serviceHandler.hasMessages(MSG_START)) {
                    service.serviceHandler.sendEmptyMessageDelayed(MSG_START, RESTART_DURATION)
                }
            }
        }

        /**
         * With no frame it reports done at once; otherwise recognizeImage reports it when
         * translate returns 1 or throws.
         */
        private fun captureFrame(service: MediaProjectionService) {
            val image = service.acquireImage(service.imageReader)
            if (image == null) {
                GlobalTranslateApi.translateDoneState()
            } else {
                service.recognizeImage(image)
            }
            service.scheduleRestart()
        }

        /**
         * Each step null-checks, so it does nothing when nothing is held; the close takes the same
         * service lock that startScreenshotParse holds while it reads.
         */
        private fun releaseProjection(service: MediaProjectionService) {
            service.virtualDisplay?.release()
            service.mediaProjection?.unregisterCallback(service.projectionCallback)
            service.mediaProjection?.stop()
            synchronized(service) { service.imageReader?.close() }
            service.virtualDisplay = null
            service.mediaProjection = null
            service.imageReader = null
        }

        /**
         * Called on the projection thread for each new frame; only the first frame since
         * captureScheduled was cleared posts processing.
         */
        private fun onImageAvailable(service: MediaProjectionService, reader: ImageReader) {
            if (!service.captureScheduled) {
                service.captureScheduled = true
                service.projectionHandler.postDelayed({ processLatestImage(service, reader)}, service.captureDelay)
            }
        }

        /**
         * acquireLatestImage takes the newest frame and drops any older queued ones.
         */
        private fun processLatestImage(service: MediaProjectionService, reader: ImageReader) {

            //requestPermission 是截取权限返回的消息， requestPermission时候不进行解析
            if (!service.requestPermission){
                val image = service.acquireImage(reader)
                if (image == null) {
                    Log.e("Hi-GT_" + TAG, "acquireLatestImage:null")
                } else {
                    AppLog.i(TAG, "acquireLatestImage:success")
                    service.recognizeImage(image)
                }
            }

        }

        /**
         * Runs on the main thread, posted by scheduleFinish.
         */
        private fun finishRecognition(service: MediaProjectionService) {
            ImageCacheUtils.onTranslateFinished(service)
            GlobalTranslateApi.translateDoneState()
        }
    }

    /**
     * The image is closed whether or not translation succeeds; a translate result other than 1
     * posts nothing here.
     */
    private fun recognizeImage(image: Image) {
        try {
            image.use {
                val impl = GlobalTranslateApi.impl
                // A missing impl counts as 1, so the finish is still reported, as it is when an
                // exception is thrown.
                val result = impl?.translate(applicationContext, image.toBitmap()) ?: 1
                if (result == 1) {
                    scheduleFinish()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            scheduleFinish()
        }
    }

    private var cancelTime = 0L
    private var screenshotTime = 0L

    /**
     * Creates the impl's BitmapTextTranslator on first use, saves the frame as image_last_2.jpg,
     * then runs OCR in the partial-translate source language, defaulting to "en".
     */
    private fun recognizeBitmap(image: Image): VisionRecognizeResult? {
        val impl = GlobalTranslateApi.impl
        return if (impl != null) {
            val bitmap = image.toBitmap()

            if (impl.bitmapTranslator == null) {
                impl.bitmapTranslator = BitmapTextTranslator(applicationContext)
            }
            val textTranslator = impl.bitmapTranslator
            if (textTranslator != null) {
                textTranslator.saveBitmap(applicationContext, bitmap, "image_last_2.jpg")

                val languageTag = GlobalTranslateApi.partTranslateSourceLanguage
                    ?: Locale.ENGLISH.language
                textTranslator.bitmapToText(bitmap, languageTag)
            } else {
                null
            }
        } else {
            null
        }
    }

    private fun scheduleFinish() {
        mainHandler.post { finishRecognition(this) }
    }

    /**
     * Returns null for a null reader, for no new frame, or when acquiring throws, for example
     * while the single image slot is still held.
     */
    private fun acquireImage(reader: ImageReader?): Image? {
        return try {
            reader?.acquireLatestImage()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Stops any running timer and always leaves the field null.
     */
    fun cancelTimer() {
        countDownTimer?.let {
            AppLog.d(SKY_TICK_TAG, "stopTimeDown")
            it.cancel()
        }
        countDownTimer = null
    }
}
