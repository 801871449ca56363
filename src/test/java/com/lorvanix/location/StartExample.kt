package com.lorvanix.location

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.os.Looper
import com.lorvanix.location.keepalive.FairyService
import com.taobao.weex.common.UniSDKInstance
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, not part of the test run: plays the uni-app page that calls the plug-in and Android's
 * part around it, and prints what comes of each step. `-Ddata=<json>` is the page's data,
 * `-Dcrash=<message>` throws that message on a worker thread.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Test
    fun run() {
        val data = System.getProperty("data") ?: """{"userId":3,"token":"xyz"}"""
        // The uni-app runtime creates the module with its instance on the application's context.
        val module = LocationModule().apply { mUniSDKInstance = UniSDKInstance(app) }
        println("1. page: startFairyLocation($data)")
        module.startFairyLocation(data)
        System.getProperty("crash")?.let { message ->
            println("   a worker thread throws: $message")
            Thread { throw RuntimeException(message) }.apply { start() }.join()
        }
        startAskedService("2. Android")
        alarms.nextScheduledAlarm?.let {
            println("3. Android, six minutes later: fires the alarm")
            it.operation!!.send()
            shadowOf(Looper.getMainLooper()).idle()
            startAskedService("   Android")
        }
        println("4. page: logout()")
        module.logout()
        println("   service stopped: ${shadowOf(app).nextStoppedService?.component?.className}")
        println("   alarms left: ${alarms.scheduledAlarms.size}")
        // The plug-in's log writers run on threads of their own.
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("Thread-") }.forEach { it.join(2000) }
        app.getExternalFilesDir(null)!!.listFiles { file -> file.name.startsWith("log_ogg") }!!.sorted()
            .forEach { println("--- ${it.name}\n${it.readText()}") }
    }

    private fun startAskedService(step: String) {
        val intent = shadowOf(app).nextStartedService
        if (intent == null) return println("$step: no service was asked for")
        println("$step: starts ${intent.component?.className} with ${intent.extras}")
        val service = Robolectric.buildService(FairyService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        println("   foreground notification: channel ${notification?.channelId}, icon ${notification?.smallIcon}")
        alarms.peekNextScheduledAlarm()?.let {
            val minutes = (it.triggerAtTime - System.currentTimeMillis()) / 60000.0
            println("   alarm in %.1f minutes with ${shadowOf(it.operation).savedIntent.extras}".format(minutes))
        }
    }
}
