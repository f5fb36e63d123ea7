/*
 * Appends time-stamped lines to scan.log in the app's files directory; init must run before the
 * first call to d, which writes to the file that init sets.
 */
package cn.com.fenvolio.mlkcpancun.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends time-stamped lines to the app's own log file, files/scan.log.
 */
public class FileLogger {

    private static File sLogFile;

    public static void init(Context context) {
        sLogFile = new File(context.getFilesDir(), "scan.log");
    }

    /**
     * synchronized keeps lines from concurrent callers whole; each call opens the file for
     * appending and closes it, and a write failure is only logged, not thrown.
     */
    public static synchronized void d(String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(sLogFile, true), "UTF-8")) {
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            Log.e("FileLogger", "写入日志出错", e);
        }
    }
}
