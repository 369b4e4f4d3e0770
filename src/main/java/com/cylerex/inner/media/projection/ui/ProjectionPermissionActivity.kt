/*
 * Asks the user for screen-capture consent and, once it is granted, starts MediaProjectionService
 * with the consent result. Each incoming intent, whether at creation or through onNewIntent, goes
 * to handleIntent, which either hands off to GlobalTranslateApi or opens the system consent dialog
 * through permissionLauncher. The result goes to onPermissionResult, which starts the service or
 * reports the translation as done, then closes the activity shortly after. Window transitions are
 * turned off on create, pause and finish, and the status bar is made transparent, so the activity
 * shows no visible frame.
 */
package com.cylerex.inner.media.projection.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.open.global.GlobalTranslateApi
import log.AppLog

class ProjectionPermissionActivity : AppCompatActivity() {

    companion object {
        @Keep
        const val KEY_JUST_REQUEST_PERMISSION = "requestPermission"
        @Keep
        const val KEY_JUST_FINISH_FOR_KEYBOARD = "keyboard"

        private fun finishSelf(activity: ProjectionPermissionActivity) {
            activity.finish()
        }

        /**
         * Called for every consent result. On RESULT_OK the returned Intent and the result code
         * are passed on together with the requestPermission flag. In all other cases
         * GlobalTranslateApi.translateDoneState is called instead. Either way the activity
         * finishes 300 ms later on the main looper, and the posted block keeps a reference to the
         * activity until then.
         */
        private fun onPermissionResult(
            activity: ProjectionPermissionActivity, result: ActivityResult
        ) {
            val resultCode = result.resultCode
            val data = result.data
            if (resultCode == Activity.RESULT_OK) {
                val requestPermission = activity.requestPermission
                val intent =
                    Intent(activity, MediaProjectionService::class.java).apply {
                        action = "action_start_media_projection"
                        putExtra("data", data)
                        putExtra("result_code", resultCode)
                        putExtra("isRequestPermission", requestPermission)
                        // Setting the package keeps the service intent inside this app.
                        setPackage(activity.packageName)
                    }
                activity.startService(intent)
                AppLog.d("Permission", "startMediaProjectionService:" + activity.requestPermission)
            } else {
                Log.e("Hi-GT_Permission", "onActivityResult, resultCode is $resultCode")
                GlobalTranslateApi.translateDoneState()
            }
            Handler(Looper.getMainLooper()).postDelayed({
                finishSelf(activity)
            }, 300)
        }
    }

    /**
     * The launcher is created as a field initializer, so it is registered before the activity is
     * STARTED, which androidx requires of registerForActivityResult.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onPermissionResult(this, it) }

    /**
     * This flag is read again from the launching intent after recreation, so the consent result
     * still gets the right value.
     */
    private var requestPermission: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the opening animation is suppressed.
        overridePendingTransition(0, 0)
        window?.apply {
            statusBarColor = Color.TRANSPARENT
            decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        super.onCreate(savedInstanceState)
        // A recreated activity already has its request open; its result still arrives here.
        if (savedInstanceState == null) handleIntent(intent)
        else requestPermission = intent.getBooleanExtra(KEY_JUST_REQUEST_PERMISSION, false)
    }

    /**
     * Every new intent opens a new consent request. setIntent is not called here, so after a
     * recreation the flag is read from the first intent again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    private fun handleIntent(intent: Intent?) {
        // A null intent counts as false.
        val isFullKeyboard = intent?.getBooleanExtra(KEY_JUST_FINISH_FOR_KEYBOARD, false) ?: false
        AppLog.i("SkyTest", "impl:${isFullKeyboard}")
        if (isFullKeyboard) {
            finish()
            // With the keyboard extra set, the activity closes without asking for consent and
            // starts the global translation directly.
            return GlobalTranslateApi.startGlobalTranslate(applicationContext)
        }

        // The current value is the default, so an intent without the extra keeps the earlier flag.
        // For example, a true flag from an earlier intent stays true.
        requestPermission = intent?.getBooleanExtra(KEY_JUST_REQUEST_PERMISSION, requestPermission) ?: requestPermission
        val mediaProjectionManager =
            getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        permissionLauncher.launch(mediaProjectionManager.createScreenCaptureIntent())
        AppLog.d("Permission", "request screen capture permission")
    }
}
