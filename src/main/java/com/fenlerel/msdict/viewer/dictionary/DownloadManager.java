package com.fenlerel.msdict.viewer.dictionary;

import android.util.Log;

import com.fenlerel.msdict.core.index.data.NetworkErrors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.ArrayList;

/**
 * Tracks file downloads, each running on its own low-priority thread, and reports their outcome
 * through a single listener. The tasks list is not synchronized.
 */
public class DownloadManager {

    ArrayList<DownloadTask> tasks = new ArrayList<>();

    DownloadListener listener;

    /**
     * Matches by canonical path, so different spellings of the same file find the same task.
     * Throws IOException if a path cannot be resolved.
     */
    DownloadTask findTask(File file) throws IOException {
        for (int i = 0; i < tasks.size(); ++i) {
            DownloadTask data = tasks.get(i);
            String check = file.getCanonicalPath();
            if (data.file.getCanonicalPath().equals(check)) {
                return data;
            }
        }
        return null;
    }

    public interface DownloadListener {

        /**
         * Called when a start is requested for a download that is already running.
         */
        void onDownloadStart();

        /**
         * Called with the progress of a download.
         *
         * @param total      The byte length of this download
         * @param downloaded The number of downloaded bytes
         */
        void onDownloadProgress(File file, long total, long downloaded);

        /**
         * Sent when a downloading has finished successfully.
         *
         * @param file The file that has been downloaded.
         */
        void onDownloadFinished(File file);

        /**
         * Sent when a downloading has failed.
         *
         * @param file  The file for which the downloading has failed.
         * @param error The error object
         */
        void onDownloadFailed(File file, Throwable error);
    }

    public DownloadManager(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Resumable download of one url into one file. downloadedBytes and lastModified persist
     * between starts so a restart can continue with a Range request.
     */
    public class DownloadTask implements Runnable {

        URL url;
        File file;
        HttpURLConnection connection;
        long totalLength;
        long downloadedBytes = 0;
        String lastModified = null;

        Thread thread = null;
        volatile boolean cancelled = false;

        public DownloadTask(URL url, File f) {
            this.url = url;
            this.file = f;
        }

        /**
         * Opens a new connection and thread only when none is running; a second start while
         * running keeps that download going (a pause it has not yet reached is dropped) and
         * notifies onDownloadStart.
         */
        public void start() throws IOException {
            synchronized (this) {
                if (thread == null) {
                    cancelled = false;
                    connection = (HttpURLConnection) url.openConnection();

                    thread = new Thread(this);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.start();
                } else {
                    cancelled = false;
                    listener.onDownloadStart();
                }
            }
        }

        public void cancel() {
            synchronized (this) {
                cancelled = true;
            }
        }

        @Override
        public void run() {
            Exception error = null;

            try {
                byte[] buffer;
                HttpURLConnection connection;
                synchronized (this) {
                    connection = this.connection;
                    if (connection == null) {
                        return;
                    }
                }
                try {
                    // Resumes only when the file on disk matches the bytes counted so far; any
                    // mismatch restarts from byte 0 and the file is then overwritten rather than
                    // appended to.
                    if (!file.exists() || file.length() != downloadedBytes) {
                        // there are unexpected bytes, start from fresh
                        downloadedBytes = 0;
                    }
                    connection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
                    connection.connect();

                    synchronized (this) {
                        // A different connection means this run was superseded by cancellation and
                        // a restart, so it aborts with an exception.
                        if (connection != this.connection) {
                            throw new IOException();
                        }
                    }

                    int responseCode = connection.getResponseCode();

                    if (!(responseCode >= 200 && responseCode < 300)) {
                        throw new IOException("Invalid server response");
                    }

                    String check = connection.getHeaderField("Last-Modified");
                    // On a resume, the Last-Modified header must match the first run's value (or
                    // be missing in both) and a Content-Range must be present, otherwise the partial
                    // file cannot be trusted. Only a run from byte 0 reads Content-Length;
                    // Long.decode throws when the header is missing.
                    if (downloadedBytes > 0) {
                        if (!java.util.Objects.equals(lastModified, check)) {
                            // bad luck, this file has been modified while
                            // downloading and therefore we can't continue
                            file.delete();
                            downloadedBytes = 0;
                            lastModified = null;
                            throw new IOException("Resource is modified");
                        }
                        String contentRange = connection.getHeaderField("Content-Range");
                        if (contentRange == null) {
                            throw new IOException("Unexpected");
                        }
                    } else {
                        lastModified = check;
                        String contentLength = connection.getHeaderField("Content-Length");
                        totalLength = Long.decode(contentLength);
                        listener.onDownloadProgress(file, totalLength, downloadedBytes);
                    }

                    InputStream in = connection.getInputStream();
                    try {
                        // Create the directory if necessary
                        file.getParentFile().mkdirs();

                        // Appends only when resuming, e.g. 1000 bytes already saved sends "Range:
                        // bytes=1000-" and continues writing after them.
                        FileOutputStream out = new FileOutputStream(file, downloadedBytes > 0);
                        try {
                            // Start the download
                            int bufferSize = 256 * 1024;
                            buffer = new byte[bufferSize];
                            int length;
                            // Cancellation is checked between 256 KiB reads, so it takes effect
                            // only after the read in progress returns.
                            while (!cancelled && (length = in.read(buffer)) >= 0) {
                                out.write(buffer, 0, length);
                                downloadedBytes += length;
                                listener.onDownloadProgress(file, totalLength, downloadedBytes);
                            }
                            if (cancelled) {
                                if (this.connection == null) {
                                    // has been disconnected concurrently
                                    return;
                                }
                                this.connection.disconnect();
                                this.connection = null;
                                this.thread = null;
                                return;
                            }
                        } finally {
                            out.close();
                        }

                        // The final size must equal the Content-Length from the first run; on a
                        // resumed run totalLength still holds that value.
                        if (downloadedBytes != totalLength) {
                            throw new RuntimeException("Invalid file size");
                        }

                    } finally {
                        in.close();
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                error = e;
            }
            synchronized (this) {
                // A failure on a thread that is no longer the task's current thread belongs to a
                // superseded run, so it is not reported.
                if (error != null && !Thread.currentThread().equals(thread)) {
                    // has been disconnected concurrently
                    return;
                }
                this.thread = null;
                this.connection = null;
            }
            if (error == null) {
                Log.d("MSDICT", "Downloaded finished");
                listener.onDownloadFinished(file);
            } else {

                // Low-level network and url errors are all reported as one
                // DownloadFailedException; other errors are passed on unchanged.
                if (UnknownHostException.class.isInstance(error)
                        || BindException.class.isInstance(error)
                        || ConnectException.class.isInstance(error)
                        || MalformedURLException.class.isInstance(error)
                        || NoRouteToHostException.class.isInstance(error)
                        || PortUnreachableException.class.isInstance(error)
                        || ProtocolException.class.isInstance(error)
                        || SocketException.class.isInstance(error)
                        || SocketTimeoutException.class.isInstance(error)
                        || UnknownServiceException.class.isInstance(error)
                        || URISyntaxException.class.isInstance(error)) {
                    error = new NetworkErrors.DownloadFailedException("Download Failed");
                }
                error.printStackTrace();

                Log.d("MSDICT", "Downloaded failed");
                listener.onDownloadFailed(file, error);
            }
        }

    }

    /**
     * Signals every task to cancel and then forgets them, so they can no longer be found or
     * resumed.
     */
    public void stopAll() {
        cancelAll();
        tasks.clear();
    }

    /**
     * @param dictUrl      the url to download
     * @param dictFileName the file to download to
     */
    public void addDownload(URL dictUrl, File dictFileName) throws IOException {
        DownloadTask task = new DownloadTask(dictUrl, dictFileName);
        tasks.add(task);
        task.start();
    }

    public void cancelAll() {
        for (int i = 0; i < tasks.size(); ++i) {
            tasks.get(i).cancel();
        }
    }

    /**
     * Returns false when no task exists for the file; otherwise restarts it, continuing from the
     * saved byte count when the file still matches it.
     */
    public boolean resumeDownload(File file) throws IOException {
        DownloadTask task = findTask(file);
        if (task == null) {
            return false;
        }
        task.start();
        return true;
    }

    /**
     * Only removes the task from the list; a running download is not cancelled.
     */
    public void removeDownload(File file) throws IOException {
        DownloadTask task = findTask(file);
        if (task != null) {
            tasks.remove(task);
        }
    }

}
