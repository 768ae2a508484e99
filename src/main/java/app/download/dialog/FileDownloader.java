/*
 * Downloads data over HTTP. fetch reads one whole response into a string and can cache it to a
 * file. downloadAll writes a list of chunks to disk using ranged requests, resuming each chunk
 * from its recorded offset. Both methods treat status 450 as an error described in JSON and turn
 * network failures into DownloadException. downloadAll keeps a running byte total in
 * downloadedBytes, reports it through DownloadListener and polls the listener for cancellation.
 */
package app.download.dialog;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.billing.IabApi;
import app.store.client.util.BillingUtil;
import app.lib.base.util.DownloadException;

public class FileDownloader {
    /**
     * Running total for downloadAll, which resets it to the sum of chunk offsets so bytes already
     * on disk count as progress; for example, offsets 100 and 0 start it at 100.
     */
    public long downloadedBytes = 0;

    /**
     * One file to fetch: the url, the destination path, the total length, and offset, the number
     * of bytes already written to path.
     */
    public class DownloadChunk {
        public String url = null;
        public String fileName = null;
        public long length = 0;
        public long offset = 0;
        public String path = null;
    }

    /**
     * Returns the body of a 200 or 206 response as a string; a 450 response throws with the text
     * at error.message in its JSON body.
     */
    public String fetch(String url, String cachePath) throws DownloadException {
        HttpURLConnection connection = null;
        String result = null;

        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            int responseCode = connection.getResponseCode();

            // Status 450 carries a JSON error body
            if (responseCode == 450) {
                result = BillingUtil.readStream(connection.getErrorStream());
                JSONObject error = new JSONObject(result);
                error = error.getJSONObject("error");
                throw new DownloadException(error.getString("message"));
            } else if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL)
                throw new DownloadException("ダウンロードに失敗しました。(" + Integer.toString(responseCode) + ")");

            result = BillingUtil.readStream(connection.getInputStream());
            // Only a successful status reaches this point, so error bodies are never written to
            // cachePath.
            if (cachePath != null)
                BillingUtil.writeFile(cachePath, result);
            return result;
        } catch (FileNotFoundException e) {
            throw new DownloadException("ファイルが見つかりませんでした。" + e.toString() + " [70000]");
        } catch (UnknownHostException e) {
            throw new DownloadException("ホストが見つかりませんでした。ネットワークが ON になっているかを確認して下さい。[70000]");
        } catch(ConnectException e) {
            // ConnectException is a subclass of SocketException, so it has to be caught first; the
            // socket and timeout cases also have to come before the IOException catch.
            throw new DownloadException("通信エラーが発生しました。ネットワークが ON になっているかを確認して下さい。[70000]");
        } catch (SocketTimeoutException e) {
            throw new DownloadException("タイムアウトが発生しました。電波状態の良好なところで再度お試し下さい。[70000]");
        } catch (SocketException e) {
            throw new DownloadException("ソケットエラーが発生しました。電波状態が不安定な可能性があります。[70000]");
        } catch (IOException e) {
            throw new DownloadException("IO エラーです。" + e.toString() + " [70000]");
        } catch (JSONException e) {
            // result already holds the 450 body read above, so the text that failed to parse is
            // appended to the message.
            throw new DownloadException("受信データの解析に失敗しました。[70000]" + result);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Downloads the chunks in list order, appending to each chunk's path. It returns quietly when
     * the listener reports cancellation and throws DownloadException on the first chunk that
     * fails, leaving later chunks untouched.
     */
    public void downloadAll(Context context, ArrayList<DownloadChunk> chunks, DownloadListener listener) throws DownloadException {
        OutputStream out = null;
        HttpURLConnection connection = null;
        String error = null;

        downloadedBytes = 0;
        for (DownloadChunk chunk : chunks)
            downloadedBytes += chunk.offset;

        for (DownloadChunk chunk : chunks) {
            if (listener.isCancelled())
                return;

            String url = chunk.url;
            String fileName = chunk.fileName;
            long offset = chunk.offset;
            long length = chunk.length;
            String outputPath = chunk.path;

            // A chunk whose offset already reaches its length is complete and is skipped; its
            // bytes were counted above.
            if (offset >= length)
                continue;

            try {
                File file = new File(outputPath);
                file.getParentFile().mkdirs();

                // Append mode keeps the bytes already on disk, so the file must hold exactly
                // offset bytes for the new ranged data to land in place.
                out = new FileOutputStream(file, true);

                while (offset < length && !listener.isCancelled()) {
                    // Each request asks for at most IabApi.maxBytes bytes, capped at the end of
                    // the chunk.
                    long endpos = offset + IabApi.maxBytes;

                    if (endpos > length)
                        endpos = length;

                    connection = (HttpURLConnection)new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    // Range ends are inclusive, hence endpos - 1: with offset 2000, length 2500
                    // and maxBytes above 500, the header is bytes=2000-2499.
                    connection.setRequestProperty("Range", "bytes=" + String.valueOf(offset) + "-" + String.valueOf(endpos - 1));
                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    // Status 450 carries a JSON error body
                    if (responseCode == 450) {
                        error = BillingUtil.readStream(connection.getErrorStream());
                        JSONObject json = new JSONObject(error);
                        json = json.getJSONObject("error");
                        throw new DownloadException(json.getString("message"));
                    } else if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL)
                        throw new DownloadException("ダウンロードに失敗しました。(" + Integer.toString(responseCode) + ")");

                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[1024];

                    int sz = in.read(buffer);
                    while (sz > 0) {
                        // Cancelling breaks only the read loop; the enclosing while then sees the
                        // same flag and exits, and the for loop returns on its next check.
                        if (listener.isCancelled())
                            break;
                        out.write(buffer, 0, sz);
                        downloadedBytes += sz;
                        listener.onProgress(fileName, downloadedBytes);
                        // offset advances by the bytes actually read, so the next request starts
                        // wherever this response stopped.
                        offset += sz;
                        sz = in.read(buffer);
                    }
                }
            } catch (FileNotFoundException e) {
                throw new DownloadException("ファイルが見つかりませんでした。" + e.toString() + " [70001]");
            } catch (UnknownHostException e) {
                throw new DownloadException("ホストが見つかりませんでした。ネットワークが ON になっているかを確認して下さい。[70001]");
            } catch(ConnectException e) {
                throw new DownloadException("通信エラーが発生しました。ネットワークが ON になっているかを確認して下さい。[70001]");
            } catch (SocketTimeoutException e) {
                throw new DownloadException("タイムアウトが発生しました。電波状態の良好なところで再度お試し下さい。[70001]");
            } catch (SocketException e) {
                throw new DownloadException("ソケットエラーが発生しました。電波状態が不安定な可能性があります。[70001]");
            } catch (IOException e) {
                throw new DownloadException("IO エラーです。" + e.toString() + " [70001]");
            } catch (JSONException e) {
                throw new DownloadException("受信データの解析に失敗しました。[70001]" + error);
            } finally {
                if (out != null)
                    try { out.close(); } catch(IOException e) {}
                if (connection != null)
                    connection.disconnect();
            }
        }
    }

    /**
     * onProgress receives the cumulative byte count across all chunks; isCancelled is polled
     * before each chunk, each request and each buffer write.
     */
    public interface DownloadListener {
        void onProgress(String fileName, long downloadedBytes);

        boolean isCancelled();
    }
}
