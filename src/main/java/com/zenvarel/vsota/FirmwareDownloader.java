/*
 * Downloads a firmware package from a URL into the app's private files directory as otaupdate.zip
 * and reports the outcome through a DownloadListener. download() first sends a probe request on a
 * per-instance single-thread executor. When the server reports a positive length, the file is
 * split into MAX_POOL_SIZE byte ranges that DownloadTask instances fetch in parallel on a shared
 * static pool, each writing at its own offset. When no length is known, one SingleDownloadTask
 * streams the whole body. The parallel parts share static counters and a static failure message
 * under the class lock, so only the last part to finish reports success or failure.
 */
package com.zenvarel.vsota;

import android.content.Context;

import com.amlogic.update.util.UpgradeInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FirmwareDownloader {
    private static final String TAG = "Downloader";
    private static final boolean DEBUG = UpgradeInfo.isDebugAble();
    /**
     * Both sizes come from the core count: on 4 cores the core size is 5 and the maximum is 9.
     * Extra threads above the core size start only once the queue is full, so with 9 parts and an
     * otherwise idle pool, 5 run at once and 4 wait in the queue.
     */
    private static final int CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors() + 1;
    private static final int MAX_POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2 + 1;
    /**
     * Gives pool threads the names "Thread#1", "Thread#2" and so on, which DownloadTask reads back
     * as threadName for its log lines.
     */
    private static final ThreadFactory mThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            return new Thread(r, "Thread#" + mCount.getAndIncrement());
        }
    };

    /**
     * Shared by every downloader instance. Idle threads above the core size end after 10 seconds.
     * Once 64 tasks are queued and all threads are busy, further execute calls are rejected by the
     * executor's default policy.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(64), mThreadFactory);

    private Context context;
    private int connectionTimeout = 18 * 1000;
    private String method = "GET";
    private DownloadListener listener;
    /**
     * Holds only the probe connection from download(); each part opens its own connection.
     */
    private HttpURLConnection connection = null;
    /**
     * Per-instance executor, so download() returns at once and the probe runs off the caller's
     * thread.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private String url;

    /**
     * These three statics are shared by all instances and all parts. download() resets them, and
     * the tasks update them inside the FirmwareDownloader.class lock.
     */
    private static int totalTaskCount = 0;
    private static int completedTaskCount = 0;
    private static String failedMessage = null;


    public FirmwareDownloader(Context context, String url, DownloadListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    /**
     * 将字节单位转换为带单位的格式。如：100B,100.56KB,189.00MB,10.00GB
     */
    public static String convertToSize(long size) {

        int GB = 1024 * 1024 * 1024;// 定义GB的计算常量
        int MB = 1024 * 1024;// 定义MB的计算常量
        int KB = 1024;// 定义KB的计算常量
        // English symbols keep the dot as the decimal separator whatever the device locale is.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
        DecimalFormat df = new DecimalFormat("0.00", symbols);// 格式化小数
        String resultSize = "";
        try {
            // The unit is chosen by integer division. For 1536 bytes, 1536 / GB and 1536 / MB are
            // 0, but 1536 / KB is 1, so the result is 1536 / 1024f = 1.5, shown as "1.50KB".
            if (size / GB >= 1) {
                // 保留两位小数
                resultSize = String.format(Locale.ENGLISH, "%sGB", df.format((float)size / GB));
            } else if (size / MB >= 1) {
                // 保留两位小数
                resultSize = String.format(Locale.ENGLISH, "%sMB", df.format((float)size / MB));
            } else if (size / KB >= 1) {
                // 保留两位小数
                resultSize = String.format(Locale.ENGLISH, "%sKB", df.format((float)size / KB));
            } else {
                // Sizes under 1 KB, including zero and negative values, are printed as whole
                // bytes, such as "500B".
                resultSize = String.format(Locale.ENGLISH, "%sB", size);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultSize;
    }

    public void download() {
        // Resets the counters before the probe, so counts left over from an earlier run cannot
        // complete this one early.
        completedTaskCount = 0;
        totalTaskCount = 0;
        failedMessage = null;
        LogUtils.i("========download firmware=======");
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final File path = context.getFilesDir();
                LogUtils.i("=====> save to directory: " + path);
                try {
                    URL fileUrl = new URL(url);
                    connection = (HttpURLConnection)fileUrl.openConnection();
                    connection.setConnectTimeout(connectionTimeout);
                    connection.setRequestMethod(method);
                    // Asks for an uncompressed body so the Content-Length read below matches the
                    // number of bytes the parts will write.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    File file = new File(path, "otaupdate.zip");
                    info("===> dest: " + file.getAbsolutePath());
                    // RandomAccessFile in "rw" mode does not truncate. Leftover bytes from an
                    // older, longer file could otherwise make the final length check pass.
                    if (file.exists() && file.length() > 0) {
                        info("==> delete file before download.");
                        deleteFile(file);
                    }
                    int fileLen = -1;
                    // This GET is used only for its status and headers; it is disconnected as soon
                    // as the length is read.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        fileLen = connection.getContentLength();
                        connection.disconnect();
                        LogUtils.v("getFileLength:" + fileLen);
                        // getContentLength gives -1 when the length is unknown; in that case the
                        // single-stream task takes the whole body.
                        if (fileLen <= 0) {
                            LogUtils.v("download by single thread.");
                            executor.execute(new SingleDownloadTask(url, listener, file));
                            return;
                        }
                    } else {
                        // A non-200 probe goes to the generic catch below, and its message reaches
                        // the listener through onError before any part starts.
                        throw new Exception("Response code not equals 200: " + connection.getResponseCode());
                    }
                    // Integer division leaves the remainder to the last part. For fileLen 1000 and
                    // 9 parts, partLen is 111: part 0 covers 0-110, part 7 covers 777-887, and
                    // part 8 starts at 888 and runs to the end, picking up the one byte left over.
                    int partLen = fileLen / MAX_POOL_SIZE;
                    info("maxniumPoolSize: " + MAX_POOL_SIZE + " , partLen:" + convertToSize(partLen));
                    info("Total contentLength: " + fileLen + ", formater: " + convertToSize(fileLen));
                    // Set before any part is queued, so the first part to finish compares against
                    // the full count.
                    totalTaskCount = MAX_POOL_SIZE;
                    for (int i = 0; i < MAX_POOL_SIZE; i++) {
                        if (i != MAX_POOL_SIZE - 1) {
                            // End offsets are inclusive, which is why one is subtracted from the
                            // next part's start.
                            DownloadTask downloadThread = new DownloadTask(url, i * partLen, ((i + 1) * partLen) - 1, fileLen, file);
                            downloadThread.setDownloadListener(listener);
                            executor.execute(downloadThread);                                    
                        } else {
                            DownloadTask downloadThread = new DownloadTask(url, i * partLen, fileLen, fileLen, file);
                            downloadThread.setDownloadListener(listener);
                            executor.execute(downloadThread);
                        }
                    }
                } catch (MalformedURLException e) {
                    error("====> MalformedURLException, Download failed.", e);
                    if (listener != null) {
                        listener.onError("MalformedURLException: " + e.getMessage());
                    }
                } catch (IOException e) {
                    error("====> IOException, Download failed.", e);
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onError("IOException: " + e.getMessage());
                    }
                } catch (Exception e) {
                    error("====> Exception, Download failed.", e);
                    if (listener != null) {
                        listener.onError(e.getMessage());
                    }
                } finally {
                    // Covers the paths where the probe threw before reaching its own disconnect.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    private static void debug(String msg) {
        LogUtils.d(msg);
    }

    private static void info(String msg) {
        LogUtils.i(msg);
    }

    private static void error(String msg) {
        LogUtils.e(msg);
    }

    private static void error(String msg, Throwable e) {
        LogUtils.e(msg + e.getMessage());
    }

    /**
     * A null file is ignored, and the result of delete is not checked.
     */
    private static void deleteFile(File f) {
        if (f == null) {
            return;
        }
        try {
            debug("=====> delete: " + f.getAbsolutePath());
            f.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface DownloadListener {
        void onError(String msg);

        void onSuccess(File file);
    }

    /**
     * Fetches one inclusive byte range and writes it starting at startPos in the shared output
     * file. Each task opens its own RandomAccessFile, so the write positions of parallel parts
     * don't interfere.
     */
    private static class DownloadTask implements Runnable {
        private int connectionTimeout = 18 * 1000;
        private String method = "GET";

        private long startPos;
        private long endPos;
        private String url;
        private RandomAccessFile randomAccessFile;
        private DownloadListener listener;
        private File file;
        /**
         * The full Content-Length from the probe, used after all parts finish to judge whether the
         * file is complete.
         */
        private long maxFileSize;
        private String threadName;

        public DownloadTask(String downloadUrl, long start, long end, long fileLength, File saveFile) {
            startPos = start;
            endPos = end;
            url = downloadUrl;
            file = saveFile;
            maxFileSize = fileLength;
        }

        public void setDownloadListener(DownloadListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            threadName = Thread.currentThread().getName();
            info("===> start thread: " + threadName);
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            try {
                randomAccessFile = new RandomAccessFile(file, "rw");
                randomAccessFile.seek(startPos);
                URL downloadUrl = new URL(url);
                connection = (HttpURLConnection)downloadUrl.openConnection();
                connection.setConnectTimeout(connectionTimeout);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Charset", "UTF-8");
                connection.setRequestProperty("accept", "*/*");
                // Both bounds of an HTTP byte range are inclusive, matching how download()
                // computes them.
                connection.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
                info(threadName + " ==>Range: " + startPos + " - " + endPos);
                info(threadName + " ==>Size: " + convertToSize(endPos - startPos));
                inputStream = connection.getInputStream();
                info(threadName + " ==>ContentLength: " + connection.getContentLength());
                int len;
                byte[] buffer = new byte[64 * 1024];
                int code = connection.getResponseCode();
                info(threadName + " ==> code: " + code);
                // Only 206 is accepted. A 200 would mean the server ignored Range and sent the
                // whole body, which would then be written at this part's offset.
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    while ((len = inputStream.read(buffer)) != -1) {
                        randomAccessFile.write(buffer, 0, len);
                    }
                } else {
                    // This only records the failure while other parts are still running; the part
                    // is still counted in the finally block below.
                    sendFailed("Response code not equals 206");
                }
                info("==> part download finished: " + threadName);
            } catch (IOException e) {
                e.printStackTrace();
                sendFailed(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                sendFailed(e.getMessage());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // one part at a time, so that only the last part sends the result
                synchronized (FirmwareDownloader.class) {
                    completedTaskCount++;
                    info(threadName + " ==> completedTaskCount= " + completedTaskCount);
                    sendSuccessIfNeed(file);
                }
            }
        }

        /**
         * Runs only under the class lock. It returns until every part has been counted, then
         * zeroes the counters so that its own sendFailed call, or a later call, takes the
         * reporting branch.
         */
        private void sendSuccessIfNeed(File file) {
            if (completedTaskCount < totalTaskCount) {
                return;
            }

            completedTaskCount = 0;
            totalTaskCount = 0;
            // a part that failed earlier reports its failure now that all parts are done
            if (failedMessage != null) {
                sendFailed(failedMessage);
                return;
            }

            LogUtils.i(threadName + " ==> All task excute completed");
            LogUtils.v("file length: " + file.length());
            LogUtils.v("max file size: " + maxFileSize);

            if (listener != null) {
                // Completeness is judged only by comparing the file length with the probed length;
                // the content itself is not checked here.
                if (file.length() >= maxFileSize) {
                    info(threadName + " ==> Download success.");
                    listener.onSuccess(file);
                } else {
                    error(threadName + " => File incomplete");
                    listener.onError("File download incomplete");
                    // The incomplete file is removed after the listener has been told.
                    deleteFile(file);
                }
            }
        }

        /**
         * With parts still outstanding, this only stores the message, and a later failure
         * overwrites an earlier one. Once the counters show all parts done, it resets them,
         * deletes the file and calls onError.
         */
        private void sendFailed(String msg) {
            if (completedTaskCount < totalTaskCount) {
                LogUtils.i(threadName + " ==> completedTaskCount: " + completedTaskCount + ", totalTaskCount: " + totalTaskCount);
                failedMessage = msg;
                return;
            }

            completedTaskCount = 0;
            totalTaskCount = 0;

            LogUtils.i(threadName + " ==> All task excute completed");

            if (listener != null) {
                error(threadName + " ==> download failed: " + msg);
                deleteFile(file);
                listener.onError(msg);
            }
        }
    }

    /**
     * Streams the whole response body into the file in one pass. download() uses it when the
     * server gives no usable length.
     */
    private static class SingleDownloadTask implements Runnable {
        private File file;
        private String url;
        private DownloadListener listener;

        public SingleDownloadTask(String url, DownloadListener listener, File destFile) {
            this.url = url;
            this.listener = listener;
            this.file = destFile;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            try {
                URL downloadUrl = new URL(url);
                connection = (HttpURLConnection)downloadUrl.openConnection();
                connection.setConnectTimeout(18 * 1000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Charset", "UTF-8");
                connection.setRequestProperty("accept", "*/*");

                // Opening a FileOutputStream truncates the file, so no earlier content survives
                // this path.
                FileOutputStream out = new FileOutputStream(file);
                inputStream = connection.getInputStream();
                int len;
                byte[] buffer = new byte[64 * 1024];
                while ((len = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.close();
                // Download success.
                if (listener != null) {
                    // Success is reported once the stream ends; there is no expected length to
                    // compare against on this path.
                    listener.onSuccess(file);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onError(e.getMessage());
                }
            } finally {
                // Disconnects and then closes the stream, on success and on failure alike.
                if (connection != null) {
                    connection.disconnect();
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }
}
