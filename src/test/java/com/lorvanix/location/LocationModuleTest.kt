package com.lorvanix.location

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.lorvanix.location.keepalive.FairyService
import com.taobao.weex.common.UniSDKInstance
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationModuleTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val module = LocationModule().apply { mUniSDKInstance = UniSDKInstance(app) }

    // The log writers append on threads of their own, so this waits for the text to land.
    private fun assertLogged(name: String, text: String) {
        val file = File(app.getExternalFilesDir(null), name)
        repeat(50) { if (file.exists() && file.readText().contains(text)) return else Thread.sleep(100) }
        throw AssertionError("$text not in $name")
    }

    // The next service that was asked for: FairyService for user 7 with token "abc".
    private fun assertStartedService(keySuffix: String): Intent {
        val intent = shadowOf(app).nextStartedService
        assertEquals(FairyService::class.java.name, intent.component?.className)
        assertUser(intent, keySuffix)
        return intent
    }

    private fun assertUser(intent: Intent, keySuffix: String) {
        assertEquals(7, intent.getIntExtra("extra_user_id$keySuffix", 0))
        assertEquals("abc", intent.getStringExtra("extra_user_token$keySuffix"))
    }

    // Plays Android: builds the service that was asked for from its intent.
    private fun runStartedService(): FairyService =
        Robolectric.buildService(FairyService::class.java, assertStartedService("")).create().startCommand(0, 1).get()

    @Test
    fun startFairyLocationSavesUserAndStartsService() {
        module.startFairyLocation("""{"userId":7,"token":"abc"}""")

        val kv = app.getSharedPreferences("local_kv", Context.MODE_PRIVATE)
        assertEquals(7, kv.getInt("keep_alive_user_id", 0))
        assertEquals("abc", kv.getString("keep_alive_user_token", null))
        assertStartedService("")
        assertLogged("log_ogg7.txt", "uniapp start success")
    }

    @Test
    fun startFairyLocationWithoutTokenStartsNothing() {
        module.startFairyLocation("""{"userId":7}""")

        assertTrue(app.getSharedPreferences("local_kv", Context.MODE_PRIVATE).all.isEmpty())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun serviceGoesForegroundAndSchedulesAlarmSixMinutesAhead() {
        val before = Calendar.getInstance().timeInMillis
        module.startFairyLocation("""{"userId":7,"token":"abc"}""")
        val service = runStartedService()

        assertTrue(shadowOf(service).lastForegroundNotification != null)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertTrue(alarm.triggerAtTime - before in 6 * 60 * 1000L..6 * 60 * 1000L + 5000)
        val sent = shadowOf(alarm.operation)
        assertEquals(0, sent.requestCode)
        assertEquals(AlarmBroadcastReceiver.ACTION_LOCATION_ALARM, sent.savedIntent.action)
        assertUser(sent.savedIntent, "_old")
    }

    @Test
    fun firedAlarmStartsServiceAgainAndLogsTick() {
        module.startFairyLocation("""{"userId":7,"token":"abc"}""")
        runStartedService()

        alarms.nextScheduledAlarm!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()

        assertStartedService("_old")
        assertLogged("log_ogg_7.txt", "alarm str :abc")
    }

    @Test
    fun receiverIgnoresOtherActions() {
        AlarmBroadcastReceiver().onReceive(app, Intent("other"))
        AlarmBroadcastReceiver().onReceive(app, Intent())

        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun logoutStopsServiceAndCancelsAlarm() {
        module.startFairyLocation("""{"userId":7,"token":"abc"}""")
        runStartedService()

        module.logout()

        assertEquals(FairyService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertLogged("log_ogg7.txt", "stop FairyService success!")
    }

    @Test
    fun crashIsLoggedAndHandedToThePreviousHandler() {
        CrashHandler.initAll(app)

        val worker = Thread { throw IllegalStateException("boom") }
        worker.start()
        worker.join()

        assertLogged("log_ogg0.txt", "crash: ")
        assertEquals("boom", handedOn?.message)
    }

    companion object {
        private var handedOn: Throwable? = null

        // Set before CrashHandler is first loaded, so it is the default that CrashHandler hands on to.
        @BeforeClass
        @JvmStatic
        fun installPreviousHandler() {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        }
    }
}
