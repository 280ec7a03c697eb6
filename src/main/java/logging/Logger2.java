package logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger: writes to logcat and appends to files/vivalog.txt once a context is attached,
 * which VivaLogUploadService reads back through readLog.
 */
public class Logger2 {
    public static final String LOG_FILE = "vivalog.txt";
    private static final String TAG = "Viva";
    public static final Logger2 instance = new Logger2();
    private static int minLevel = Log.DEBUG;
    private File file;

    public static Logger2 getInstance() { return instance; }
    public static Logger2 getLogger() { return instance; }
    public static Logger2 get() { return instance; }
    public static Logger2 d() { return instance; }
    public static Logger2 logger() { return instance; }
    public static Logger2 instance() { return instance; }

    public static boolean isLoggable(int level) { return level >= minLevel; }

    public static String readLog(Context context) {
        File f = new File(context.getFilesDir(), LOG_FILE);
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    public static void log(String message) { instance.write(Log.INFO, TAG, message); }
    public static void log(String tag, String message) { instance.write(Log.INFO, tag, message); }
    public static void debug(String message) { instance.write(Log.DEBUG, TAG, message); }
    public static void debug(String tag, String message) { instance.write(Log.DEBUG, tag, message); }
    public static void d(String tag, String message) { instance.write(Log.DEBUG, tag, message); }
    public static void verbose(String tag, String message) { instance.write(Log.VERBOSE, tag, message); }
    public static void info(String tag, String message) { instance.write(Log.INFO, tag, message); }
    public static void logInfo(String tag, String message) { instance.write(Log.INFO, tag, message); }
    public static void warn(String tag, String message) { instance.write(Log.WARN, tag, message); }
    public static void warning(String tag, String message) { instance.write(Log.WARN, tag, message); }
    public static void error(String tag, String message) { instance.write(Log.ERROR, tag, message); }

    public void init(Context context) { setContext(context); }
    public void attach(Context context) { setContext(context); }

    public synchronized void setContext(Context context) {
        if (context != null) file = new File(context.getApplicationContext().getFilesDir(), LOG_FILE);
    }

    public void log(String message, Object... args) { write(Log.INFO, TAG, format(message, args)); }
    public void logFormat(String message, Object... args) { write(Log.INFO, TAG, format(message, args)); }
    public void logFormatted(String message, Object... args) { write(Log.INFO, TAG, format(message, args)); }
    public void logf(String message, Object... args) { write(Log.INFO, TAG, format(message, args)); }
    public void info(String message) { write(Log.INFO, TAG, message); }
    public void infoFormat(String message, Object... args) { write(Log.INFO, TAG, format(message, args)); }
    public void debug(String message, Object... args) { write(Log.DEBUG, TAG, format(message, args)); }
    public void warn(String message) { write(Log.WARN, TAG, message); }
    public void e(String message, Object... args) { write(Log.ERROR, TAG, format(message, args)); }
    public void error(String message) { write(Log.ERROR, TAG, message); }
    public void logError(String message, Object... args) { write(Log.ERROR, TAG, format(message, args)); }
    public void logException(Throwable throwable) { write(Log.ERROR, TAG, Log.getStackTraceString(throwable)); }

    private static String format(String message, Object... args) {
        if (args == null || args.length == 0) return message;
        try {
            return String.format(Locale.US, message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }

    private synchronized void write(int level, String tag, String message) {
        if (!isLoggable(level)) return;
        Log.println(level, tag, String.valueOf(message));
        if (file == null) return;
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(stamp + " " + tag + ": " + message + "\n");
        } catch (IOException ignored) {
            // the log file is best effort; logcat has the line
        }
    }
}
