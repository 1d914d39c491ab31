/*
 * Sends text to BuglyLog at verbose, debug, info, warn and error levels, splitting long text into
 * pieces of at most 2048 characters, and also writes text to timestamped files under a "logger"
 * folder in the cache storage directory. The file methods run on one shared instance from
 * newInstance; each picks a subfolder and a file name under the instance lock, logs the folder
 * setup, then queues an Output task. All tasks share a single background thread, so writes run one
 * at a time in the order they were queued. Throwables are turned into text that includes every
 * chained cause.
 */
package com.bradarel.app;

import com.bradarel.utils.BufferRandomAccessFile;
import com.google.common.collect.Lists;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class Logger {

    public static final boolean DEBUG = true;
    public static final String TAG = "com.bradarel";
    /**
     * Maximum characters per log call; text of exactly this length goes through the splitting
     * branch as a single piece.
     */
    private static final int LENGTH = 2048;

    /**
     * Shared instance created lazily by newInstance.
     */
    private static Logger mLogger;

    /**
     * Root of every log file; the "ini", "dump" and "sync" folders and the ".debug" files all sit
     * under it.
     */
    private final File mCache;
    /**
     * One worker thread, so queued Output tasks never write in parallel and keep their submission
     * order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private Logger() {
        mCache = new File(Cache.getStorageDirectory(), "logger");
    }

    /**
     * Both checks run while already holding the class lock, so at most one instance is ever
     * created.
     */
    public static Logger newInstance() {
        synchronized (Logger.class) {
            if (mLogger == null) {
                synchronized (Logger.class) {
                    mLogger = new Logger();
                }
            }
            return mLogger;
        }
    }

    /**
     * Joins a heading and a body with a newline, for example "title" and "body" become
     * "title\nbody".
     */
    public static String format(String message, String text) {
        return message + "\n" + text;
    }

    public static void v(String text) {
        v(TAG, text);
    }

    /**
     * Null or empty text is dropped. Longer text is split into ceil(length / 2048) pieces; for
     * 5000 characters that is 3 pieces covering 0–2048, 2048–4096 and 4096–5000. The d, i, w and e
     * methods below follow the same steps.
     */
    public static void v(String tag, String text) {
        if (isEmpty(text)) return;
        int length = text.length();
        if (length < LENGTH) {
            BuglyLog.v(tag, text);
        } else {
            int times = (int) Math.ceil(length / (double) LENGTH);
            for (int i = 0; i < times; i++) {
                int start = i * LENGTH;
                int end = Math.min(start + LENGTH, length);
                BuglyLog.v(tag, text.substring(start, end));
            }
        }
    }

    public static void d(String text) {
        d(TAG, text);
    }

    public static void d(String tag, String text) {
        if (isEmpty(text)) return;
        int length = text.length();
        if (length < LENGTH) {
            BuglyLog.d(tag, text);
        } else {
            int times = (int) Math.ceil(length / (double) LENGTH);
            for (int i = 0; i < times; i++) {
                int start = i * LENGTH;
                int end = Math.min(start + LENGTH, length);
                BuglyLog.d(tag, text.substring(start, end));
            }
        }
    }

    public static void i(String text) {
        i(TAG, text);
    }

    @SuppressWarnings("SameParameterValue")
	public static void i(String tag, String text) {
        if (isEmpty(text)) return;
        int length = text.length();
        if (length < LENGTH) {
            BuglyLog.i(tag, text);
        } else {
            int times = (int) Math.ceil(length / (double) LENGTH);
            for (int i = 0; i < times; i++) {
                int start = i * LENGTH;
                int end = Math.min(start + LENGTH, length);
                BuglyLog.i(tag, text.substring(start, end));
            }
        }
    }

    public static void w(String text) {
        w(TAG, text);
    }

    public static void w(String tag, String text) {
        if (isEmpty(text)) return;
        int length = text.length();
        if (length < LENGTH) {
            BuglyLog.w(tag, text);
        } else {
            int times = (int) Math.ceil(length / (double) LENGTH);
            for (int i = 0; i < times; i++) {
                int start = i * LENGTH;
                int end = Math.min(start + LENGTH, length);
                BuglyLog.w(tag, text.substring(start, end));
            }
        }
    }

    /**
     * The text includes the full stack trace and every cause, each logged at error level.
     */
    public static void e(Throwable cause) {
        e(toString(cause));
    }

    public static void e(String text) {
        e(TAG, text);
    }

    public static void e(String tag, Throwable cause) {
        e(tag, toString(cause));
    }

    public static void e(String tag, String text) {
        if (isEmpty(text)) return;
        int length = text.length();
        if (length < LENGTH) {
            BuglyLog.e(tag, text);
        } else {
            int times = (int) Math.ceil(length / (double) LENGTH);
            for (int i = 0; i < times; i++) {
                int start = i * LENGTH;
                int end = Math.min(start + LENGTH, length);
                BuglyLog.e(tag, text.substring(start, end));
            }
        }
    }

    /**
     * Prints the stack trace of the given throwable, then walks getCause() and prints each nested
     * cause in turn, all into one string.
     */
    public static String toString(Throwable cause) {
        Throwable throwable;
        AtomicReference<Throwable> reference = new AtomicReference<>(cause);
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        reference.get().printStackTrace(printWriter);
        while ((throwable = reference.get().getCause()) != null) {
            reference.set(throwable);
            reference.get().printStackTrace(printWriter);
        }
        printWriter.close();
        return writer.toString();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Returns the path unchanged if nothing exists there. Otherwise it tries "name(1).ext" up to
     * "name(100).ext" in the same folder; "a.log" becomes "a(1).log". A name whose only dot is at
     * index 0, such as ".log", gets the number appended at the end. If all 100 are taken, the
     * current time in milliseconds is used as the name.
     */
    private static File newFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return file;
        } else {
            String name = file.getName();
            int last = name.lastIndexOf(".");
            String prefix = last > 0 ? name.substring(0, last) : name;
            String suffix = last > 0 ? name.substring(last) : "";
            AtomicInteger integer = new AtomicInteger();
            while (integer.incrementAndGet() <= 100) {
                String filename = prefix + "(" + integer.get() + ")" + suffix;
                File newFile = new File(file.getParentFile(), filename);
                if (!newFile.exists()) {
                    return newFile;
                }
            }
            return new File(file.getParentFile(), String.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * Creates the root folder if needed and logs whether mkdirs succeeded before returning it.
     */
    public synchronized File getCacheDirectory() {
        d("mkdirs " + mCache.mkdirs() + " " + mCache.exists() + " " + mCache.getPath());
        return mCache;
    }

    /**
     * Names are at minute precision, so calls in the same minute rely on newFile for distinct
     * names. The file itself is only created when the queued task runs, so two calls before that
     * can pick the same path, and the later task then appends to it.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
	public synchronized void initialize(String text) {
        String time = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(new Date());
        File parent = new File(mCache, "ini");
        File file = newFile(new File(parent, time + ".log").getPath());
        String msg = "mkdirs " + parent.mkdirs() + " " + mCache.exists() + " " + mCache.getPath();
        d(Logger.class.getName(), msg);
        mExecutor.execute(new Output(file, text));
    }

    /**
     * Same steps as initialize, but writes a ".dump" file under the "dump" folder.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
	public synchronized void dump(String text) {
        String time = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(new Date());
        File parent = new File(mCache, "dump");
        File file = newFile(new File(parent, time + ".dump").getPath());
        String msg = "mkdirs " + parent.mkdirs() + " " + mCache.exists() + " " + mCache.getPath();
        d(Logger.class.getName(), msg);
        mExecutor.execute(new Output(file, text));
    }

    /**
     * The file sits directly in the root folder, named by the minute with a ".debug" extension, so
     * only the root folder is created here.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
	public synchronized void debug(String text) {
        String time = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(new Date());
        File parent = new File(mCache, time + ".debug");
        File file = newFile(new File(parent.getPath()).getPath());
        String msg = "mkdirs " + mCache.mkdirs() + " " + mCache.exists() + " " + mCache.getPath();
        d(Logger.class.getName(), msg);
        mExecutor.execute(new Output(file, text));
    }

    /**
     * Each process number gets its own folder under "sync", which getScanningLogList reads back.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
	public synchronized void outScanningLog(int process, String text) {
        String time = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(new Date());
        File parent = new File(new File(mCache, "sync"), String.valueOf(process));
        File file = newFile(new File(parent, time + ".log").getPath());
        String msg = "mkdirs " + parent.mkdirs() + " " + mCache.exists() + " " + mCache.getPath();
        d(Logger.class.getName(), msg);
        mExecutor.execute(new Output(file, text));
    }

    /**
     * Returns an empty list when the folder is missing or empty, because listFiles gives null for
     * a missing folder. The order of the files is whatever listFiles returns.
     */
    public synchronized ArrayList<File> getScanningLogList(int process) {
        File parent = new File(new File(mCache, "sync"), String.valueOf(process));
        File[] files = parent.listFiles();
        if (files == null || files.length == 0) return new ArrayList<>();
        return Lists.newArrayList(files);
    }

    /**
     * Background write of one text block to one file; queued on mExecutor by the file methods.
     */
    private static final class Output implements Runnable {

        private final File mFile;
        /**
         * Held as a builder so a timestamp line can be put in front of the text when appending.
         */
        private final StringBuilder mTextBuilder;

        Output(File file, String text) {
            mFile = file;
            mTextBuilder = new StringBuilder(text);
        }

        /**
         * Any failure is caught and logged at warn level, so an error never escapes the worker
         * thread.
         */
        @SuppressWarnings("ResultOfMethodCallIgnored")
        @Override
        public void run() {
            try {
                if (mFile == null) {
                    return;
                }
                // Runs on the target's parent folder before the write, on every task.
                Cache.deleteCacheList(mFile.getParentFile());

                // An existing file is appended to: two newlines, then a second-precision timestamp
                // line, then the text, all in UTF-8 at the current end of the file. A new file
                // gets only the text, with no timestamp.
                if (mFile.exists()) {
                    String time = getTimeString() + "\n";
                    mTextBuilder.insert(0, time);

                    byte[] b = {'\n', '\n'};
                    BufferRandomAccessFile accessFile = new BufferRandomAccessFile(mFile, "rw");
                    // Seeking to the current length puts the new block after the existing content
                    // instead of overwriting it.
                    long length = mFile.length();
                    accessFile.seek(length);
                    accessFile.write(b);
                    accessFile.write(mTextBuilder.toString().getBytes(StandardCharsets.UTF_8));
                    accessFile.flush();
                    accessFile.close();
                } else {
                    BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(mFile));
                    stream.write(mTextBuilder.toString().getBytes(StandardCharsets.UTF_8));
                    stream.flush();
                    stream.close();
                }
            } catch (Exception e) {
                Logger.w(Logger.class.getName(), Logger.toString(e));
            }
        }

        private String getTimeString() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
            return format.format(new Date());
        }
    }
}
