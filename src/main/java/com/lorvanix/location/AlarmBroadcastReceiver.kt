/*
 * Restarts the keep-alive foreground service when a scheduled alarm broadcast arrives, and
 * schedules that alarm. startAlarmManager packs a user id and token into the alarm intent. When
 * the alarm fires, onReceive forwards both values under the same "_old" keys to the service class,
 * loaded by name. It then holds a wake lock and appends a timestamped line to a per-user log.
 */
package com.lorvanix.location

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AlarmBroadcastReceiver : BroadcastReceiver() {
    /**
     * Cached on first use by openLock and kept only for the life of this receiver instance.
     */
    private var powerManager: PowerManager? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            ACTION_LOCATION_ALARM -> {
                if (context == null) return
                // Missing extras give user id 0 and a null token.
                val oldUserId = intent.getIntExtra("extra_user_id_old", 0)
                val oldToken = intent.getStringExtra("extra_user_token_old")

                val startServiceIntent =
                    Intent(
                        context,
                        Class.forName("com.lorvanix.location.keepalive.FairyService")
                    )
                startServiceIntent.putExtra("extra_user_id_old", oldUserId)
                startServiceIntent.putExtra("extra_user_token_old", oldToken)
                ContextCompat.startForegroundService(context, startServiceIntent)
                // The lock keeps the CPU awake for ten seconds while the service starts; runCatching
                // swallows any failure.
                openLock(context)
                // The token becomes the log message, so a null token is written as the text
                // "null".
                writeTickToFile(context, "$oldToken", oldUserId)
            }
        }
    }


    companion object {
        const val ACTION_LOCATION_ALARM = "com.lorvanix.location.alarm"

        // Schedules the next alarm broadcast six minutes from now
        fun startAlarmManager(context: Context?, userId: Int, token: String?) {
            context?.let {
                val alarmManager = it.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Extras take no part in Intent matching, so LocationModule.logout can cancel this
                // alarm with an intent that carries only the same component and action under
                // request code 0.
                val myIntent =
                    Intent(it, AlarmBroadcastReceiver::class.java)
                myIntent.action = ACTION_LOCATION_ALARM
                myIntent.putExtra("extra_user_id_old", userId)
                myIntent.putExtra("extra_user_token_old", token)
                val pi = PendingIntent.getBroadcast(it, 0, myIntent, PendingIntent.FLAG_IMMUTABLE)
                // Below API 23 no alarm is scheduled at all; otherwise it fires at wall-clock now
                // plus 6 * 60 * 1000 = 360000 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        Calendar.getInstance().timeInMillis + 6 * 60 * 1000,
                        pi
                    )
                }
            }
        }
    }

    /**
     * Appends on a new thread so onReceive returns at once, and any I/O error is dropped. For user
     * 7 the file is log_ogg_7.txt in the app's external files directory, with an underscore that
     * the other loggers lack.
     */
    private fun writeTickToFile(context: Context, msg: String, userId: Int) {
        Thread {
            runCatching {
                val updateFile = File(context.getExternalFilesDir(null).toString() + "/log_ogg_$userId.txt")
                if (!updateFile .exists()) {
                    updateFile .createNewFile()
                }
                val convertTime = convertTime(System.currentTimeMillis())
                updateFile.appendText(
                    "alarm str :" + msg + " >> " + convertTime + "\n"
                )
            }
        }.start()
    }


    /**
     * Builds a new formatter on each call and gives zero-padded 24-hour time in the default time
     * zone.
     */
    private fun convertTime(timestamp: Long): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(
            Date(timestamp)
        )
    }


    private fun openLock(context: Context) {
        runCatching {
            if (powerManager == null) {
                powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            }
            val wakeLock = powerManager!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bright")
            // The timeout releases it.
            wakeLock.acquire(10 * 1000L)
        }
    }


}
