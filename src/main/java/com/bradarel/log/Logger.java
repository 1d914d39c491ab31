/*
 * Writes log text to files under the app's external cache directory on one background thread.
 * Callers take the shared instance, then call initialize or socket to append to a per-day
 * network.log or socket.log, or dump or debug to create a new minute-stamped file. Each call picks
 * its target file at once and queues an Output task on the single-thread executor. Output prefixes
 * the time the task runs, then appends to an existing file after a blank line, or creates the file
 * and its folders.
 */
package com.bradarel.log;

import android.content.Context;

import com.bradarel.utils.BufferRandomAccessFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Logger {
    /**
     * Single worker thread: queued writes run one at a time in the order they were submitted, so
     * two writes to the same file never interleave.
     */
    private final ExecutorService mExecutor;
    /**
     * Root for every log file, taken from the Context of the call that created the instance; later
     * instance calls ignore their Context.
     */
    private final File mCache;

    private Logger(Context context) {
        mExecutor = Executors.newSingleThreadExecutor();
        mCache = context.getExternalCacheDir();
    }

    private static Logger instance;

    public static Logger instance(Context context) {
        if (instance == null) {
            synchronized (Logger.class) {
                instance = new Logger(context);
            }
        }
        return instance;
    }

    /*** Output log to cachedDirectory */

    private static String dir() {
        // Day folder name in yyyyMMdd form, so network.log and socket.log move to a fresh folder,
        // and a fresh file, when the day changes.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return format.format(new Date());
    }

    /**
     * Returns the path itself if nothing is there; otherwise tries name(1) to name(99) before the
     * extension, e.g. crash.dump gives crash(1).dump, then crash(2).dump. If all 99 exist it uses
     * the current milliseconds plus the extension. A name whose only dot is its first character,
     * such as .log, is treated as having no extension.
     */
    private static File newFile(String path) {
        File target = new File(path);
        if (!target.exists()) return target;

        final String pointer = ".";
        String name = target.getName();
        String prefix = name;
        String clip = "";
        int index = name.lastIndexOf(pointer);
        if (index > 0) {
            prefix = name.substring(0, index);
            clip = name.substring(index);
        }

        for (int i = 1; i < 100; i++) {
            name = prefix + "(" + i + ")" + clip;
            target = new File(target.getParentFile(), name);
            if (!target.exists()) {
                return target;
            }
        }

        name = System.currentTimeMillis() + clip;
        target = new File(target.getParentFile(), name);
        return target;
    }

    private static String time() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return format.format(new Date());
    }

    /**
     * @param log 输出"初始化信息"
     */
    public synchronized void initialize(String log) {
        File dir = new File(mCache, dir());
        File file = new File(dir, "network.log");
        mExecutor.execute(new Output(file, log));
    }

    /**
     * @param log 输出"长连接信息"
     */
    public synchronized void socket(String log) {
        File dir = new File(mCache, dir());
        File file = new File(dir, "socket.log");
        mExecutor.execute(new Output(file, log));
    }

    /**
     * @param log 输出"应用崩溃"
     */
    public synchronized void dump(String log) {
        // Dump and debug files go straight into the cache root, not the day folder, named to the
        // minute; newFile keeps a second call in the same minute from reusing an existing name.
        String name = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(new Date()) + ".dump";
        File file = newFile(new File(mCache, name).getPath());
        mExecutor.execute(new Output(file, log));
    }

    /**
     * 输出调试日志
     */
    public synchronized void debug(String log) {
        String name = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(new Date()) + ".debug";
        File file = newFile(new File(mCache, name).getPath());
        mExecutor.execute(new Output(file, log));
    }

    private static final class Output implements Runnable {
        File file;
        String text;

        Output(File file, String text) {
            this.file = file;
            this.text = text;
        }

        @Override
        public void run() {
            try {
                // The time prefix is taken when the task runs on the worker thread, not when the
                // log call was made.
                text = time() + "  " + text;
                if (file.exists()) {
                    BufferRandomAccessFile write = new BufferRandomAccessFile(file, "rw");
                    write.seek(file.length());
                    write.write("\n\n".getBytes());
                    write.write(text.getBytes(StandardCharsets.UTF_8));
                    write.flush();
                    write.close();
                } else {
                    // Creates the day folder on first use; mkdirs leaves an existing folder as it
                    // is.
                    file.getParentFile().mkdirs();
                    BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
                    output.write(text.getBytes(StandardCharsets.UTF_8));
                    output.flush();
                    output.close();
                }
            } catch (Exception e) {
                Log.w(Logger.class.getName(), Log.get(e));
            }
        }
    }
}
