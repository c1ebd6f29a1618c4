/*
 * Sends a form-encoded POST of login parameters to a URL on an AsyncTask background thread and
 * hands the decoded reply to a ResponseListener. login builds the parameter map, PostTask performs
 * the request, and encodeParams produces the body. The reply is Base64 text whose decoded bytes
 * hold a second Base64 payload between a 5-byte prefix and a 7-byte suffix, and that inner text is
 * what reaches onSuccess. Both callbacks run on the background thread, so listeners must post UI
 * work themselves.
 */
package app.vpn;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ApiClient {

    public String url = "";
    public ResponseListener callback = null;
    /**
     * Checked only after the request completes; when true, neither onFailure nor onSuccess is
     * called.
     */
    public boolean cancelled = false;

    public interface ResponseListener {
        void onSuccess(String data);
        void onFailure(String error);
    }

    public ApiClient(String url, ResponseListener callback) {
        this.url = url;
        this.callback = callback;
    }

    public void login(String app, String username, String password, String typex, String pkey) {

        HashMap<String, String> params = new HashMap<>();
        params.put("app", app);
        params.put("username", username);
        params.put("password", password);
        params.put("typex", typex);
        params.put("pkey", pkey);

        PostTask loginTask = new PostTask(url, params);
        // Returns at once; the request and both callbacks happen on the task's background thread.
        loginTask.execute();
    }

    public class PostTask extends AsyncTask <Void, Void, Void>
    {
        public String url = "";
        public HashMap<String,String> params = null;

        public PostTask(String url, HashMap<String,String> params){
            this.url = url;
            this.params = params;
        }

        @Override
        public Void doInBackground(Void... voids)
        {
            String result = "";
            URL url;
            HttpURLConnection urlConnection;
            try {
                url = new URL(this.url);

                urlConnection = (HttpURLConnection) url.openConnection();
                // Each timeout is 6 seconds; a timeout raises an exception that is caught below
                // and leaves result empty.
                urlConnection.setReadTimeout(6000 /* milliseconds */);
                urlConnection.setConnectTimeout(6000 /* milliseconds */);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodeParams(this.params));
                writer.flush();
                writer.close();
                os.close();

                // Any status other than 200 leaves result empty, which is then reported as a
                // failure.
                if (urlConnection.getResponseCode() == 200) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    String line;
                    while((line = in.readLine()) != null) {
                        // readLine strips line breaks, so a multi-line body is joined without
                        // separators before decoding.
                        result += line;
                    }
                    in.close();

                }
                urlConnection.disconnect();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            String decodedData = "";
            if (!cancelled) {
                // Replies shorter than 5 characters count as failure, including the empty result
                // left by any network error.
                if (result.length() < 5) {
                    if (callback != null) callback.onFailure("");
                }
                else
                {
                    try {
                        byte[] decodedBytes = Base64.decode(result, Base64.DEFAULT);
                        // Drops the first 5 and last 7 bytes, so a 20-byte decode keeps bytes 5
                        // through 12. If fewer than 12 bytes decode, the start exceeds the end and
                        // copyOfRange throws IllegalArgumentException, which the catch below
                        // handles.
                        decodedBytes = Arrays.copyOfRange(decodedBytes, 5, decodedBytes.length - 7);
                        decodedData = new String(Base64.decode(decodedBytes,Base64.DEFAULT));
                    } catch (IllegalArgumentException e) {
                        // Base64.decode also throws IllegalArgumentException on malformed input,
                        // so bad text and too-short payloads both end here.
                        if (callback != null) callback.onFailure("");
                        return null;
                    }
                    if (callback != null) callback.onSuccess(decodedData);
                }
            }
            return null;
        }
    }

    /**
     * Builds key=value pairs joined by &, with each side URL-encoded as UTF-8; a map holding app=x
     * y gives app=x+y. Pair order follows HashMap iteration and is not fixed.
     */
    public final String encodeParams(HashMap<String,String> params){
        StringBuilder encoded = new StringBuilder();

        boolean first = true;
        try {
            for (Map.Entry<String,String> entry : params.entrySet()){
                if (first) first = false;
                else encoded.append("&");

                encoded.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                encoded.append("=");
                encoded.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

        }catch (Throwable t){
            // Lets a checked exception from URLEncoder, such as UnsupportedEncodingException,
            // leave this method without a throws clause.
            throw sneakyThrow(t);
        }

        return encoded.toString();
    }

    // Rethrows the given throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // declared RuntimeException return only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
