/*
 * Opens the default SharedPreferences file, named after the package plus "_preferences", through
 * the weakly held context in GlobalTranslateApi.impl. It returns null when there is no impl or its
 * context has been collected.
 */
package com.cylerex.translate.kv

import android.content.Context
import android.content.SharedPreferences
import com.cylerex.open.global.GlobalTranslateApi

/**
 * The library's saved settings, in the context that the entry points hand on
 * (GlobalTranslateApi.impl.contextRef); null before any has.
 */
object KeyValue {
    fun defaultSharedPrefer(): SharedPreferences? = GlobalTranslateApi.impl?.contextRef?.get()?.let {
        it.getSharedPreferences(it.packageName + "_preferences", Context.MODE_PRIVATE)
    }
}
