/*
 * Exposes two uni-app JavaScript methods that start and stop the background location keep-alive.
 * startFairyLocation parses the user id and token, installs the crash handler, saves both values
 * to local key-value storage and starts the foreground service. logout stops that service and
 * cancels the alarm that AlarmBroadcastReceiver schedules. Both methods record their progress
 * through a file logger that runs on a background thread.
 */
package com.lorvanix.location

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.taobao.weex.common.WXModule
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class LocationModule : WXModule() {

    /**
     * Set by startFairyLocation; logout reuses it, so on a fresh module instance its log lines go
     * to log_ogg0.txt.
     */
    var userId: Int = 0
    var token: String = ""

    var mContext: Context? = null

    @UniJSMethod(uiThread = true)
    fun startFairyLocation(dataJson: String) {
        runCatching {
            // For {"userId":42,"token":"abc"} this sets userId 42 and token abc. A missing key or
            // malformed JSON throws into the outer onFailure, and every later step is left undone.
            userId = JSONObject(dataJson).getInt("userId")
            token = JSONObject(dataJson).getString("token")
            mContext = mUniSDKInstance.context

            mContext!!.apply {

                CrashHandler.initAll(applicationContext)

                // userId stays qualified in this block: bare, it would be the Context's own getUserId().
                // A failed KV save is only logged, and the service still starts below.
                runCatching {
                    LocalKVHelper().apply {
                        initKV(this@LocationModule.mContext!!)
                        putString("keep_alive_user_token", token)
                        putInt("keep_alive_user_id", this@LocationModule.userId)
                    }
                }.onFailure {
                    writeTickToFile(this@apply, "save token error: ${it.stackTraceToString()}", this@LocationModule.userId)
                }

                val startServiceIntent =
                    Intent(this, Class.forName("com.lorvanix.location.keepalive.FairyService"))
                // These keys lack the "_old" suffix that AlarmBroadcastReceiver uses, so the two
                // start paths deliver their values under different extras.
                startServiceIntent.putExtra("extra_user_id", this@LocationModule.userId)
                startServiceIntent.putExtra("extra_user_token", token)
                ContextCompat.startForegroundService(this, startServiceIntent)

                writeTickToFile(this, "uniapp start success", this@LocationModule.userId)
            }
        }.onFailure {
            // Any failure in the block, such as a null context or a service class that cannot be
            // loaded, is only logged here.
            Log.i("LocationModule", "LocationModule open error: ${it.printStackTrace()} and ${it.message}")
        }
    }


    @UniJSMethod(uiThread = true)
    fun logout() {
        runCatching {
            mContext = mUniSDKInstance.context
            // runCatching is inline, so this return leaves logout itself.
            if (mContext == null) return

            mContext?.let {
                val stopServiceIntent =
                    Intent(mContext, Class.forName("com.lorvanix.location.keepalive.FairyService"))
                it.stopService(stopServiceIntent)

                writeTickToFile(it, "stop FairyService success!", userId)

                val alarmManager = it.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(it, AlarmBroadcastReceiver::class.java)
                intent.action = AlarmBroadcastReceiver.ACTION_LOCATION_ALARM
                // This matches the alarm from AlarmBroadcastReceiver.startAlarmManager because
                // component, action, request code 0 and flags all agree.
                val pendingIntent = PendingIntent.getBroadcast(it, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                alarmManager.cancel(pendingIntent)
            }

        }.onFailure {
            writeTickToFile(mContext!!, "stop error:${it.stackTraceToString()}", userId)
        }
    }


    /**
     * Uses the same format and file naming as CrashHandler, so user 0 shares its log_ogg0.txt.
     * Each write runs on its own thread, and errors are dropped.
     */
    private fun writeTickToFile(context: Context, msg: String, userId: Int) {
        Thread {
            runCatching {
                val updateFile = File(context.getExternalFilesDir(null).toString() + "/log_ogg$userId.txt")
                if (!updateFile .exists()) {
                    updateFile .createNewFile()
                }
                val convertTime = convertTime(System.currentTimeMillis())
                updateFile.appendText(
                    "location ："+ msg + " >> " + convertTime + "\n"
                )
            }
        }.start()
    }

    private fun convertTime(timestamp: Long): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(
            Date(timestamp)
        )
    }

}
