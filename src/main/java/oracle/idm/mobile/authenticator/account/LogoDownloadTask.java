/*
 * Downloads an image in the background and writes it to fileName inside the app-private
 * "companyIcon" directory. The URL comes from logoUrl or, when that is null, from the "logoUrl"
 * field of the accountJson string. HTTPS connections use the SSL socket factory of the app's
 * ConnectionService. Any exception is caught and kept, then handed to the callback on the UI
 * thread together with a null result.
 */
package oracle.idm.mobile.authenticator.account;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

import oracle.idm.mobile.authenticator.OMAApplication;

import org.json.JSONObject;

import callback.TaskCallback;

public class LogoDownloadTask extends AsyncTask<Void, Integer, Void> {
    private final String TAG = LogoDownloadTask.class.getSimpleName();
    private final TaskCallback<Void, Void> callback;
    private final Context context;
    private final String fileName;
    String accountJson, logoUrl, extraParam;
    /**
     * Null after a successful run; onPostExecute passes it to the callback as is.
     */
    private Exception error;

    public LogoDownloadTask(TaskCallback<Void, Void> callback, Context context, String fileName, String accountJson, String logoUrl, String extraParam) {
        this.callback = callback;
        this.context = context;
        this.fileName = fileName;
        this.accountJson = accountJson;
        this.extraParam = extraParam;
        this.logoUrl = logoUrl;
    }


    @Override
    protected Void doInBackground(Void... params) {

        URL url;
        try {
            String companyLogo = logoUrl;
            if (companyLogo == null) {
                JSONObject account = new JSONObject(accountJson);
                // getString throws JSONException when the key is absent; the outer catch stores it
                // as the task's error.
                companyLogo = account.getString("logoUrl");
            }
            Log.v(TAG, "companyLogo" + companyLogo);
            url = new URL(companyLogo);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (url.getProtocol().equals("https")) {
                HttpsURLConnection sslConnection = (HttpsURLConnection) connection;

                try {
                    // If getting the factory fails, the error is only logged and the connection
                    // keeps its default factory.
                    sslConnection.setSSLSocketFactory(OMAApplication.getInstance().getConnectionService().getSslSocketFactory());
                } catch (GeneralSecurityException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            connection.setRequestMethod("GET");
            connection.connect();

            ContextWrapper cw = new ContextWrapper(context);

            // getDir creates the directory when it does not exist.
            File directory = cw.getDir("companyIcon", Context.MODE_PRIVATE);
            // create a File object for the output file
            File file = new File(directory, fileName);
            // FileOutputStream truncates an existing file of the same name. try-with-resources
            // closes both streams before the finally block disconnects.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file);
                 InputStream inputStream = connection.getInputStream()) {

                //Read in chunks until end of stream
                byte[] buffer = new byte[1024];
                int len = 0, downloadedSize = 0;

                //get length of file
                int totalsize = connection.getContentLength();
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // len bytes actually read.
                while ((len = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, len);
                    downloadedSize += len;
                    Log.i("Progress:", "downloadedSize:" + downloadedSize + "totalSize:" + totalsize);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            error = e;
        }
        // Always null; the outcome is reported only through error.
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // A null callback is allowed, in which case the result is dropped.
        if (callback != null) {
            callback.onTaskComplete(null, error);
        }
    }
}
