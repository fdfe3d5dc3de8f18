package com.dorletix.android.mapcentral.request;

import android.text.TextUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * 有进度的Client
 *
 */
public class ProgressClient {

    /**
     * Single shared client. Downloads are tracked in tasks, keyed by URL string; the interceptor
     * looks a task up by the request's tag, which is that key, so redirects keep their task.
     */
    private final OkHttpClient client;
    private ConcurrentHashMap<String, DownloadTask> tasks = new ConcurrentHashMap<String, DownloadTask>();
    private static ProgressClient instance;
    public static final int ERROR_NOT_NETWORK = 0;   //未连接网络
    public static final int ERROR_CREATE_FILE = 1;   //创建文件失败
    public static final int ERROR_INVALID_URL = 2;   //URL地址错误
    public static final int ERROR_DOWNLOAD = 138;   //下载失败

    /**
     * Every event carries the download URL as name. progress and total are byte counts.
     */
    public interface DownloadCallback {
        void onPrepare(String name, String path, boolean retry);

        void onStart(String name, String path, long total);

        void onProgress(String name, long progress, long total);

        void onStop(String name, long progress);

        void onError(String name, int errorCode, String errorMsg);

        void onFinish(String name, File path);
    }

    private ProgressClient() {
        client = new OkHttpClient();

        // Create a listener
        final ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(String name, long bytesRead, long contentLength, boolean done) {
                // Progress includes bytes already on disk, e.g. offset 1000 and 500 bytes read
                // this call gives 1500. total is the offset plus the response body length, so it
                // counts the whole file too.
                DownloadTask task = tasks.get(name);
                if (task != null) {
                    task.progress = task.offset + bytesRead;
                    task.callback.onProgress(name, task.progress,
                            contentLength < 0 ? contentLength : task.offset + contentLength);
                }
            }
        };

        // Add the interceptor to OkHttpClient
        client.networkInterceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The request's tag is the key back into tasks.
                String name = (String) chain.request().tag();
                Response response = chain.proceed(chain.request());

                // Clone the existing response and assign with the new body
                return response.newBuilder()
                        .body(new ProgressBody(name, response.body(), listener))
                        .build();
            }
        });
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    private synchronized static ProgressClient getInstance() {
        if (instance == null) {
            instance = new ProgressClient();
        }
        return instance;
    }

    /**
     * Blocks the calling thread until the download ends, because startRequest runs the call
     * synchronously.
     */
    public static void start(String name, String path, DownloadCallback callback) {
        getInstance().startRequest(name, path, callback);
    }

    public static void stop(String name) {
        getInstance().stopRequest(name);
    }

    public static void cancel(String name) {
        getInstance().cancelRequest(name);
    }

    /**
     * Cancel deletes the partial file and reports 0 as progress, so the next start downloads from
     * the beginning.
     */
    public void cancelRequest(String name) {
        DownloadTask task = tasks.get(name);
        if (task != null) {
            // The request was tagged with its URL, so the tag cancels it.
            client.cancel(name);
            File f = new File(task.path);
            if (f.exists()) {
                f.delete();
            }
            task.callback.onStop(name, 0);
            tasks.remove(name);
        }
    }

    /**
     * Stop keeps the partial file, so the next start resumes from its length with a Range header.
     */
    public void stopRequest(String name) {
        DownloadTask task = tasks.get(name);
        if (task != null) {
            client.cancel(task.name);
            task.callback.onStop(name, task.progress);
            tasks.remove(name);
        }
    }

    public void startRequest(String name, String path, DownloadCallback callback) {
        // An empty URL fails at once. No task is registered and nothing is requested.
        if (TextUtils.isEmpty(name)) {
            callback.onError(name, ERROR_INVALID_URL, "URL不能为空!");
            return;
        }
        DownloadTask task = new DownloadTask(name, path, callback);
        File f = new File(path);
        // The length of an existing file becomes the resume offset.
        if (f.exists()) {
            task.offset = f.length();
            task.progress = f.length();
        } else {
            task.progress = 0;
            task.offset = 0;
        }

        // retry is true only when a partial file is already present.
        callback.onPrepare(name, path, task.progress > 0);

        // Registered before the call so the interceptor can find the task while the body is read.
        tasks.put(name, task);

        Request.Builder builder = new Request.Builder().url(name).get()
                .header("User-Agent", ApiUtils.getInstance().getUserAgent()).tag(name);
        if (task.progress > 0) {
            // An example: a 2048-byte partial file gives the header "bytes=2048-".
            builder.header("Range", "bytes=" + task.progress + "-");
        }
        Request request = builder.build();
        Call call = client.newCall(request);
        Response response = null;
        try {
            response = call.execute();
            if (!response.isSuccessful()) {
                // An error status, e.g. 416 for a file already whole, carries no part of the file.
                response.body().close();
                response = null;
                throw new IOException("Unexpected HTTP status");
            }
            // contentLength may be -1 when the server sends no length. total counts the offset too.
            long length = response.body().contentLength();
            task.callback.onStart(name, path, length < 0 ? length : task.offset + length);
        } catch (IOException e) {
            e.printStackTrace();
            // Stop and cancel report onStop, so the call they cancelled is no error.
            if (!call.isCanceled()) {
                task.callback.onError(name, ERROR_DOWNLOAD, "下载失败!");
            }
        }

        if (response != null) {
            BufferedSink sink = null;
            try {
                // A partial response (206) continues the existing file
                sink = Okio.buffer(response.code() == 206 ? Okio.appendingSink(f) : Okio.sink(f));
                sink.writeAll(response.body().source());
                task.callback.onFinish(name, f);
            } catch (IOException e) {
                e.printStackTrace();
                // IOExceptions raised while reading the network body are reported here too, not
                // only those from file creation.
                task.callback.onError(name, ERROR_CREATE_FILE, "创建文件出错!");
            } finally {
                if (sink != null) {
                    try {
                        sink.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    response.body().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on every path, so a finished or failed download leaves no entry behind.
        tasks.remove(name);
    }

    /**
     * 下载任务
     */
    static class DownloadTask {
        /**
         * Per-download state. offset is the file length at start; progress is offset plus bytes
         * read so far.
         */
        String name;
        String path;
        DownloadCallback callback;
        long progress;
        long offset;

        public DownloadTask(String name, String path, DownloadCallback callback) {
            this.name = name;
            this.path = path;
            this.callback = callback;
        }
    }

    // Response body that reports read progress through a listener
    static class ProgressBody extends ResponseBody {

        /**
         * Response body wrapper. The wrapped source is built once and cached, so bytesRead keeps
         * counting across all reads of one body.
         */
        private final ResponseBody responseBody;
        private final ProgressListener listener;
        private BufferedSource bufferedSource;
        private String name;

        public ProgressBody(String name, ResponseBody responseBody, ProgressListener listener) {
            this.name = name;
            this.responseBody = responseBody;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() throws IOException {
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                long bytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesReadRaw = super.read(sink, byteCount);

                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    bytesRead += bytesReadRaw != -1 ? bytesReadRaw : 0;
                    if (listener != null) {
                        if (bytesRead % 16 == 0L || bytesReadRaw == -1) {
                            listener.onProgress(name, bytesRead, responseBody.contentLength(), bytesReadRaw == -1);
                        }
                    }
                    return bytesReadRaw;
                }
            };
        }
    }

    // Receives the number of bytes read so far for a download
    interface ProgressListener {
        /**
         * done is true when the call came from the read that reached the end of the source.
         */
        void onProgress(String name, long progress, long total, boolean done);
    }
}
