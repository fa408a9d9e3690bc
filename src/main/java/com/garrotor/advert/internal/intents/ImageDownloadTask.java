/*
 * Downloads one URL into a new file in a given directory on an AsyncTask worker thread and reports
 * progress and the outcome to a DownloadListener on the UI thread. doInBackground opens the
 * connection through HttpUtils with up to 5 redirects and picks a free file name with resolveFile.
 * It then copies the body in 4096-byte chunks, publishing DownloadProgress values that
 * onProgressUpdate forwards to the listener. onPostExecute calls onSuccess with the saved file's
 * path or onFailure with the URL, and calls neither when the task was cancelled.
 */
package com.garrotor.advert.internal.intents;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.internal.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Random;

public class ImageDownloadTask extends AsyncTask<Void, DownloadProgress, String> {

    private final String url;
    private final File directory;
    private final DownloadListener listener;

    public ImageDownloadTask(String url, File directory, DownloadListener listener) {
        this.url = url;
        this.directory = directory;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        //This method runs on a worker thread.

        InputStream inputStream = null;
        HttpURLConnection connection = null;

        try {
            HttpUtils.HttpOptions options = new HttpUtils.HttpOptions();
            options.maxRedirects = 5;

            connection = HttpUtils.openConnection(url, options);
            inputStream = connection.getInputStream();

            String host = connection.getURL().getHost();
            String lengthHeader = HttpUtils.getHeader(connection, "Content-Length");

            // A length of -1 means the size is unknown because the header is missing or not a
            // number, and the first report then also carries -1 progress so the listener can treat
            // it as indeterminate. For example, a header of "2048" gives a length of 2048 and a
            // first progress of 0.
            double length = -1;
            if (!TextUtils.isEmpty(lengthHeader)) {
                try {
                    length = Double.parseDouble(lengthHeader);
                } catch (NumberFormatException ignored) {

                }
            }

            File file = resolveFile(connection);

            double progress = 0;
            double initialProgress = length == -1 ? -1 : 0;
            String message = file.getName();

            // This first report goes out before any byte is read, so the listener learns the host
            // and file name at once.
            publishProgress(new DownloadProgress(length, initialProgress, host, message));

            long lastUpdate = System.currentTimeMillis();

            FileOutputStream fileOutputStream = null;

            try {
                fileOutputStream = new FileOutputStream(file);

                byte[] buffer = new byte[4096];
                int read = inputStream.read(buffer);

                // read returns -1 only at end of stream, so the loop ends there and an empty body
                // yields an empty file.
                while (read >= 0) {
                    progress += read;
                    fileOutputStream.write(buffer, 0, read);

                    long time = System.currentTimeMillis();

                    // Reports are throttled to those more than 300 ms after the previous one. No
                    // report follows the loop, so the last one the listener sees may be below the
                    // final byte count.
                    if ((time - lastUpdate) > 300) {
                        String fileName = file.getName();
                        publishProgress(new DownloadProgress(length, progress, host, fileName));
                        lastUpdate = time;
                    }

                    read = inputStream.read(buffer);
                }
            } finally {
                // The output stream is closed before the path is returned, so onSuccess always
                // gets a file whose bytes are all written.
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }

            return file.toString();
        } catch (IllegalStateException | IllegalArgumentException | IOException e) {
            // Download failed; null is returned below.
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {

                }
            }

            if (connection != null) {
                // The finally block runs on both success and failure, so the stream and connection
                // are released before the method returns either the path or null.
                connection.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(DownloadProgress... values) {
        //This method runs on ui-thread.

        listener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String fileName) {
        //This method runs on ui-thread.
        super.onPostExecute(fileName);

        // A cancelled task ends silently, with neither onSuccess nor onFailure.
        if (isCancelled()) {
            return;
        }

        if (fileName != null) {
            listener.onSuccess(fileName);
        } else {
            listener.onFailure(url);
        }
    }

    private File resolveFile(HttpURLConnection connection) {
        String name = "";
        String ext = "";

        String s = connection.getURL().toString();

        if (s != null) {
            File f = new File(s);

            name = f.getName();
        }

        if (name.equals("")) {
            name = "image";
        }

        int idx = name.lastIndexOf('.');

        // idx > 0 keeps a leading-dot name such as ".png" whole, and a name with no dot leaves the
        // extension empty.
        if (idx > 0) {
            ext = name.substring(idx);
            name = name.substring(0, idx);
        }

        String contentType = HttpUtils.getHeader(connection, "Content-Type");

        // An image media type overrides the extension taken from the URL. "image/png; charset=x"
        // splits to "image/png" and gives ".png", while a non-image type keeps the URL's
        // extension.
        if (!TextUtils.isEmpty(contentType)) {
            String[] strings = contentType.split(";");

            for (String string : strings) {
                String[] st = string.split("/");

                if (st.length == 2 && st[0].equals("image")) {
                    ext = "." + st[1];

                    break;
                }
            }
        }

        // Existing names get numbered variants: if pic.png exists it tries pic-1.png through
        // pic-19.png, then pic-20-xxxxx.png with a random suffix, counting upward until a free
        // name is found.
        int fileIndex = 1;
        File file = new File(directory, name + ext);

        while (file.exists()) {
            if (fileIndex < 20) {
                file = new File(directory, name + "-" + fileIndex + ext);
            } else {
                file = new File(directory, name + "-" + fileIndex + "-" + randomSuffix() + ext);
            }
            fileIndex++;
        }

        return file;
    }

    private String randomSuffix() {
        StringBuilder stringBuilder = new StringBuilder();
        Random random = new Random();

        for (int i = 0; i < 5; i++) {
            // nextInt(20) gives 0 to 19, so each of the five characters is a lowercase letter from
            // 'a' to 't'.
            char c = (char) (random.nextInt(20) + 97);
            stringBuilder.append(c);
        }

        return stringBuilder.toString();
    }

    public interface DownloadListener {
        /**
         * Callback that notifies about the status of download
         */
        void onSuccess(String file);

        void onProgress(DownloadProgress progress);

        void onFailure(String url);
    }
}
