/*
 * Posts URL-encoded form parameters to a URL on a background thread and passes the parsed JSON
 * reply to a callback on the UI thread. The constructor adds the "purpose" and "build" parameters.
 * Callers add more with addParameter and must call setURL before execute, because doInBackground
 * builds the request from the url field and ignores its own arguments. Any network or parse
 * failure yields null, and onPostExecute then skips the callback, so callers get no error signal.
 */
package com.renmeria.top100;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class JSONGetter extends AsyncTask<String, Void, JSONObject> {
	
    private List<NameValuePair> parameters = new ArrayList<NameValuePair>();
    private String url;
    private final Callback callback;

    public void setURL(String url) {
        // The system property top100.api (e.g. http://127.0.0.1:8080) replaces scheme and host.
        String api = System.getProperty("top100.api");
        // The pattern matches a lowercase scheme plus host and port, up to the first slash, so
        // only the path and query are kept. A URL with an uppercase scheme doesn't match and is
        // left unchanged.
        this.url = api == null ? url : url.replaceFirst("^[a-z]+://[^/]+", api);
    }
    
    public JSONGetter(Callback callback) {
        this.callback = callback;
        this.addParameter("purpose", "mobile");
        try {
            // The value is versionName followed by "-android". If the package lookup throws, the
            // build parameter is left out and the request is still sent.
            this.addParameter("build", MainActivity.getInstance().getPackageManager().getPackageInfo(MainActivity.getInstance().getPackageName(), 0).versionName + "-android");
        } catch (Exception e) {
        	Log.d("TOP100", "Package info exception: " + e.toString());
        }
    }

    public void addParameter(String label, String value) {
        parameters.add(new BasicNameValuePair(label, value));
    }

    @Override
    protected JSONObject doInBackground(String... params) {

        JSONObject result = null;
        InputStream inputStream = null;
        String json = null;
        HttpParams httpParams = new BasicHttpParams();
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
        // Uses the url stored by setURL. The String values passed to execute are never read.
        HttpPost httppost = new HttpPost(url);
        try {
            httppost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Every line gets a newline added back, so the body keeps its line breaks,
                    // plus one trailing newline.
                    sb.append(line + "\n");
                }
                json = sb.toString();
                entity.consumeContent();
            } catch (Exception e) {
            	Log.d("TOP100", "Oops");
            }
        } catch (Exception e) {
        	Log.d("TOP100", "Oops");
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
            }
            // This runs in finally, so the client's connections are shut down on both success and
            // failure.
            httpclient.getConnectionManager().shutdown();
        }

        try {
            // If the body doesn't parse as a JSON object, the exception is swallowed and result
            // stays null.
            result = new JSONObject(json);
        } catch (Exception e) {
        }

        return result;
    }
    
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        
        // Null results stop here, so the callback only ever receives a parsed object.
        if(result == null)
            return;
        
        if(callback != null)
            callback.result(result);
    }


    /**
     * result is called from onPostExecute, so it runs on the UI thread.
     */
    public interface Callback {

        void result(JSONObject result);
    }
}
