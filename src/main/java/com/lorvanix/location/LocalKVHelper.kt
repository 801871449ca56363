package com.lorvanix.location

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps values in the app's SharedPreferences, so they outlive the page that saved them.
 */
class LocalKVHelper {
    private lateinit var preferences: SharedPreferences

    fun initKV(context: Context) {
        preferences = context.getSharedPreferences("local_kv", Context.MODE_PRIVATE)
    }

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }
}
