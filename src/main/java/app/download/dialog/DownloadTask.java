/*
 * Performs the dialog download on a background thread and records its result in the bound service.
 * doInBackground takes the service out of the callback, which must be a Service3Binding. It fails
 * with status 5 when Wi-Fi is required but absent, and otherwise calls run. run fetches the JSON
 * file list and measures what each file already has on disk. It then either stops in state 4 to
 * ask (returning 0), or downloads the rest and checks every size. A non-zero status is copied into
 * the service together with errorMessage, and moves state to 5.
 */
package app.download.dialog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.lib.base.util.DownloadException;
import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService3;

/**
 * ダイアログ付きダウンロードの処理。
 * state: 1 最新データのチェック, 2 ダウンロード, 3 ダウンロードしたファイルのチェック,
 * 4 確認待ち (done), 5 終了 (結果はサービスの status)。
 * ファイルリストはサービスの url の JSON: {"files":[{"name":"相対パス","size":バイト数}, …]}。
 */
public class DownloadTask extends AsyncTask<Void, Void, Void> implements FileDownloader.DownloadListener {

    /**
     * Declares no methods; Service3Binding hands over the service.
     */
    public interface ServiceCallback3 {

    }

    /**
     * Per-file sizes for fileProgressMap: totalSize comes from the list's size, and downloadedSize
     * from the file's length on disk when the list was read.
     */
    public static class FileProgress {
        public long totalSize = 0;
        public long downloadedSize = 0;
    }

    // Set in the service's flags once the user has confirmed the download: the task then
    // downloads instead of stopping in state 4 to ask.
    public static final int CONFIRMED = 1;

    /**
     * Written by the background thread and read by other threads; it holds 0 until run starts.
     */
    public volatile int state = 0;
    public volatile int progress = 0;
    public volatile int progressMax = 0;
    public volatile boolean done = false;
    /**
     * Replaced as a whole once the list is read, so readers see either null or a fully built map.
     */
    public volatile HashMap<String, FileProgress> fileProgressMap = null;
    /**
     * Set on the failure paths of doInBackground and run, and copied into the service together
     * with the status.
     */
    public String errorMessage = null;

    public final Context context;
    public final String storagePath;
    public final boolean wifiOnly;
    public final ServiceCallback3 callback;

    public DownloadTask(Context context, int connectionCount, String sourceId, String message, String mimeType,
                        String storagePath, String userAgent, boolean wifiOnly, ServiceCallback3 callback) {
        this.context = context;
        this.storagePath = storagePath;
        this.wifiOnly = wifiOnly;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The callback must be a Service3Binding; any other ServiceCallback3 fails this cast.
        VAAnigemaLibDownloadService3 service = ((Service3Binding) callback).service;
        int status;
        // Without Wi-Fi the download ends as failed (status 5) before any network access.
        if (wifiOnly && !isWifi()) {
            errorMessage = "Wi-Fi に接続されていません。Wi-Fi 接続時に再度お試し下さい。";
            status = 5;
        } else {
            // ask is true unless the CONFIRMED bit is in the service's flags: flags 0 asks first,
            // flags 1 downloads straight away.
            status = run(service.url, storagePath, null, (service.flags & CONFIRMED) == 0);
        }
        // Status 0 means run stopped to ask. The service's fields are left alone, and state stays
        // 4 with done set.
        if (status != 0) {
            service.errorMessage = errorMessage;
            service.status = status;
            state = 5;
        }
        return null;
    }

    public boolean isWifi() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // With no active network the info is null, which counts as no Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @Override
    public void onProgress(String fileName, long downloadedBytes) {
        // The reported count replaces progress rather than adding to it.
        progress = (int) downloadedBytes;
    }

    /**
     * Fetches the file list from url and downloads into storagePath what is missing, resuming
     * files already partly on disk. names, when set, keeps only those files of the list.
     * Returns the service's end status (4 done, 5 failed, 6 canceled, 7 nothing to download), or
     * 0 after stopping in state 4 with done set, when ask is set and something is missing.
     */
    public int run(String url, String storagePath, List names, boolean ask) {
        try {
            state = 1;
            FileDownloader downloader = new FileDownloader();
            // A list with no files array, or text that isn't JSON, throws JSONException and ends
            // as status 5.
            JSONArray files = new JSONObject(downloader.fetch(url, null)).getJSONArray("files");
            ArrayList<FileDownloader.DownloadChunk> chunks = new ArrayList<FileDownloader.DownloadChunk>();
            HashMap<String, FileProgress> progressMap = new HashMap<String, FileProgress>();
            long total = 0;
            long downloaded = 0;
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                FileDownloader.DownloadChunk chunk = downloader.new DownloadChunk();
                chunk.fileName = file.getString("name");
                // Files not in names are left out of the chunks, the map and both totals.
                if (names != null && !names.contains(chunk.fileName)) continue;
                chunk.url = new URL(new URL(url), chunk.fileName).toString();
                chunk.path = new File(storagePath, chunk.fileName).getPath();
                chunk.length = file.getLong("size");
                // A missing file has length 0, so it is fetched from the start; a partial file
                // resumes at its current length.
                chunk.offset = new File(chunk.path).length();
                FileProgress fileProgress = new FileProgress();
                fileProgress.totalSize = chunk.length;
                fileProgress.downloadedSize = chunk.offset;
                progressMap.put(chunk.fileName, fileProgress);
                chunks.add(chunk);
                total += chunk.length;
                downloaded += chunk.offset;
            }
            fileProgressMap = progressMap;
            // When nothing is missing the result is 7, even if ask is set. With files of 20000,
            // 40000 and 60000 bytes all on disk, downloaded reaches the total of 120000. An empty
            // list also gives 0 >= 0 and returns 7.
            if (downloaded >= total) return 7;
            if (ask) {
                // done is written before state, so a reader that sees state 4 also sees done set.
                done = true;
                state = 4;
                return 0;
            }
            progressMax = (int) total;
            progress = (int) downloaded;
            state = 2;
            downloader.downloadAll(context, chunks, this);
            // A cancel during downloadAll is reported as 6, without checking the files.
            if (isCancelled()) return 6;
            state = 3;
            for (FileDownloader.DownloadChunk chunk : chunks) {
                // Each file must end exactly at the list's size. The first mismatch raises
                // DownloadException, which gives status 5 unless the task was cancelled.
                if (new File(chunk.path).length() != chunk.length) {
                    throw new DownloadException("ファイルのサイズが一致しません。" + chunk.fileName);
                }
            }
            return 4;
        } catch (DownloadException e) {
            errorMessage = e.getMessage();
        } catch (JSONException e) {
            errorMessage = "受信データの解析に失敗しました。" + e.getMessage();
        } catch (IOException e) {
            // Every IOException, including a malformed list URL, is reported with this message and
            // the list URL.
            errorMessage = "URL が不正です。" + url;
        }
        // Cancelling interrupts the connection, which surfaces here as an error.
        return isCancelled() ? 6 : 5;
    }
}
