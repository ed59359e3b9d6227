/*
 * Appends one line, a timestamp and then the message, to crash.log in the app's files directory,
 * creating the file if it is absent; AppContextProvider must be initialised first.
 */
package base.crash.log

import com.selnolin.booklibrary.core.AppContextProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 把失败信息（时间 + 内容）追加到应用 files 目录下的崩溃日志文件
 */
object CrashHandler {
    fun saveCrashInfo2File(msg: String) {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        File(AppContextProvider.getContext().filesDir, "crash.log").appendText("$time $msg\n")
    }
}
