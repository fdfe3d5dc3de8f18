// Stand-in for the DownloadManagerPro download library (com.golshadi.majid), written from
// CityMapDownloadService's calls. Each task is one HTTP transfer (HttpURLConnection) on its own
// thread into <folder>/<name> (the name as given, no extension added). Pause keeps the partial
// file; a later start resumes it with a Range request. Tasks live in memory only; ids keep
// counting across runs (kept in SharedPreferences) so an id saved earlier never names a new task.
package com.golshadi.majid.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.golshadi.majid.report.ReportStructure;
import com.golshadi.majid.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManagerPro {

    private static DownloadManagerPro instance;

    private final SharedPreferences prefs;
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private String folder;
    private volatile DownloadManagerListener listener;

    private DownloadManagerPro(Context context) {
        prefs = context.getSharedPreferences("download_manager_pro", Context.MODE_PRIVATE);
    }

    public static synchronized DownloadManagerPro getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManagerPro(context.getApplicationContext());
        }
        return instance;
    }

    /** maxChunks is accepted for the caller's sake; every task uses one connection. */
    public void init(String folder, int maxChunks, DownloadManagerListener listener) {
        this.folder = folder;
        this.listener = listener;
        new File(folder).mkdirs();
    }

    /** overwrite deletes an old file of that name, else a start continues it; priority is unused. */
    public synchronized int addTask(String saveName, String url, int chunks, String folder,
                                    boolean overwrite, boolean priority) throws IOException {
        int id = prefs.getInt("next_id", 1);
        prefs.edit().putInt("next_id", id + 1).apply();
        Task task = new Task(id, saveName, new URL(url), new File(folder != null ? folder : this.folder, saveName));
        task.file.getParentFile().mkdirs();
        if (overwrite) {
            task.file.delete();
        }
        tasks.put(id, task);
        return id;
    }

    /** Starts an added, paused or failed task; a running or completed one is left alone. */
    public void startDownload(int id) {
        final Task task = tasks.get(id);
        if (task == null) {
            return;
        }
        synchronized (task) {
            if (task.state == ReportStructure.DOWNLOADING || task.state == ReportStructure.COMPLETED) {
                return;
            }
            task.state = ReportStructure.DOWNLOADING;
            task.stop = false;
            task.thread = new Thread(() -> transfer(task), "download-" + id);
            task.thread.start();
        }
    }

    /**
     * Returns false unless the task was downloading. Otherwise stops it, waits for its thread and
     * calls onDownloadPaused on this thread before returning true.
     */
    public boolean pauseDownload(int id) {
        Task task = tasks.get(id);
        if (task == null || !halt(task, ReportStructure.PAUSED)) {
            return false;
        }
        DownloadManagerListener l = listener;
        if (l != null) {
            l.onDownloadPaused(id);
        }
        return true;
    }

    /** Forgets the task (stopping it without callbacks) and, if asked, deletes its file. */
    public void delete(int id, boolean deleteFile) {
        Task task = tasks.remove(id);
        if (task != null) {
            halt(task, ReportStructure.FAILED);
            if (deleteFile) {
                task.file.delete();
            }
        }
    }

    /** Null for an unknown id. */
    public ReportStructure singleDownloadStatus(int id) {
        Task t = tasks.get(id);
        return t == null ? null : new ReportStructure(id, t.name, t.state, t.size, t.done, t.resumable);
    }

    /** Stops every transfer without callbacks; the next getInstance makes a fresh manager. */
    public void dispose() {
        listener = null;
        for (Task task : tasks.values()) {
            halt(task, ReportStructure.PAUSED);
        }
        tasks.clear();
        synchronized (DownloadManagerPro.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** The thread stops at its next read; this waits up to a second for it to be done. */
    private boolean halt(Task task, int newState) {
        synchronized (task) {
            if (task.state != ReportStructure.DOWNLOADING) {
                return false;
            }
            task.stop = true;
            task.state = newState;
        }
        try {
            if (task.thread != Thread.currentThread()) {
                task.thread.join(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    private void transfer(Task task) {
        HttpURLConnection conn = null;
        try {
            long done = task.file.length();
            conn = (HttpURLConnection) task.url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + task.url);
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                done = 0; // the server sent the whole file
            }
            task.resumable = !"none".equalsIgnoreCase(conn.getHeaderField("Accept-Ranges"));
            int length = conn.getContentLength();
            task.size = length < 0 ? -1 : done + length;
            task.done = done;
            DownloadManagerListener l = listener;
            if (task.stop || l == null) {
                return;
            }
            l.onDownloadStarted(task.id);
            long reported = -1;
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(task.file, done > 0)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (task.stop) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    task.done += n;
                    // One report per whole percent, or per 256 KB when the size is unknown.
                    long step = task.size > 0 ? task.done * 100 / task.size : task.done >> 18;
                    if (step != reported && (l = listener) != null) {
                        reported = step;
                        l.onDownloadProcess(task.id, task.size > 0 ? task.done * 100.0 / task.size : -1, task.done);
                    }
                }
            }
            if (task.size >= 0 && task.done < task.size) {
                throw new IOException("connection closed at " + task.done + " of " + task.size);
            }
            synchronized (task) {
                if (task.stop) {
                    return;
                }
                task.state = ReportStructure.COMPLETED;
            }
            if ((l = listener) != null) {
                String path = task.file.getAbsolutePath();
                l.onDownloadFinished(task.id, path);
                l.onDownloadCompleted(task.id, path);
            }
        } catch (IOException e) {
            synchronized (task) {
                if (task.stop) {
                    return;
                }
                task.state = ReportStructure.FAILED;
            }
            DownloadManagerListener l = listener;
            if (l != null) {
                l.connectionLost(task.id);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static final class Task {
        final int id;
        final String name;
        final URL url;
        final File file;
        volatile int state = ReportStructure.ADDED;
        volatile boolean stop;
        volatile long size = -1;
        volatile long done;
        volatile boolean resumable = true;
        volatile Thread thread;

        Task(int id, String name, URL url, File file) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.file = file;
        }
    }
}
