/*
 * Records the stack trace of any uncaught exception in a log file, then passes the exception on to
 * the handler that was the default before. initAll must run first, because it stores the context
 * and installs this object.
 */
package com.lorvanix.location

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashHandler: Thread.UncaughtExceptionHandler {

    // 获取系统默认的异常处理器
    private var mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    private var mContext: Context? = null

    /**
     * 当出现未捕获异常时，该方法会被调用
     */
    override fun uncaughtException(t: Thread, e: Throwable) {
        // With no stored context, nothing is written and the exception goes straight on.
        mContext?.let {
            // Waits for the log write, since the default handler below may end the process.
            writeTickToFile(it, "crash: ${e.stackTraceToString()} ${e.message}", 0).join()
        }
        // 如果系统自带的异常处理器不为空，将该异常交给系统自带的异常处理器处理
        mDefaultHandler?.uncaughtException(t, e)
    }

    /**
     * 初始化上下文，并且将当前异常处理器设置为系统默认处理器
     */
    fun initAll(context: Context) {
        this.mContext = context
        // mDefaultHandler was captured when the object was first touched, before this line
        // replaces it, so a repeated initAll still delegates to the earlier handler and not to
        // itself.
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    /**
     * Returns the started thread so that uncaughtException can join it; crash entries always use
     * user id 0 and land in log_ogg0.txt.
     */
    private fun writeTickToFile(context: Context, msg: String, userId: Int): Thread {
        return Thread {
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
        }.apply { start() }
    }

    private fun convertTime(timestamp: Long): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(
            Date(timestamp)
        )
    }
}
