/*
 * Bound service that sets up GlobalTranslateApi with the key, secret and referrer carried by the
 * binding intent, then returns a TranslateBinder for that referrer.
 */
package com.cylerex.inner.overlay.aidl

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.cylerex.open.global.GlobalTranslateApi
import java.lang.ref.WeakReference
import binder.TranslateBinder

class FullTranslateService : Service() {

    override fun onBind(intent: Intent?): IBinder {
        // Missing extras become empty strings, but pkg can stay null. The same values are also
        // written onto impl, so they are set even if init does not set them.
        val key = intent?.getStringExtra("app_key") ?: ""
        val secret = intent?.getStringExtra("app_secret") ?: ""
        val pkg = intent?.getStringExtra("referrener")
        GlobalTranslateApi.init(key, secret)
        GlobalTranslateApi.impl?.apply {
            this.appKey = key
            this.appSecret = secret
        }
        GlobalTranslateApi.impl?.apply {
            this.referrer = pkg
            this.contextRef = WeakReference(applicationContext)
        }
        Log.e("Hi-GT_AIDLService", "onBind, pkg:${pkg}")
        return TranslateBinder(applicationContext, pkg)
    }
}
