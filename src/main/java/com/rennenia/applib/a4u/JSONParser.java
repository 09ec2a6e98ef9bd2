/*
 * Performs an HTTP GET or a form-encoded POST and turns a 200 response body into a JSONObject.
 * Both public methods build a request and hand it to execute. execute creates a fresh client, sets
 * the user agent, reads the whole body as UTF-8 and parses it only when the status is 200. Network
 * and parse errors become null, so callers must check for null rather than catch.
 */
package com.rennenia.applib.a4u;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a JSON object from a server; any failure (network, a status other than 200, a body
 * that is not a JSON object) gives null.
 */
public class JSONParser {
    /**
     * Sent as the User-Agent header of every request, because execute sets it on each new client.
     */
    private static String userAgent = "APPLIB/APPS 4 YOU";

    public JSONObject getJSONFromUrl(String url) {
        // The HttpGet constructor parses the url outside any try block, so a malformed url throws
        // here instead of returning null.
        return execute(new HttpGet(url));
    }

    /**
     * Sends names[i]=values[i] as a form POST.
     */
    public JSONObject getJSONFromUrl(String url, String[] names, String[] values) {
        HttpPost httpPost = new HttpPost(url);
        // values must have at least names.length entries or the loop throws, and any extra values
        // are ignored.
        List<NameValuePair> params = new ArrayList<NameValuePair>(names.length);
        for (int i = 0; i < names.length; i++) {
            params.add(new BasicNameValuePair(names[i], values[i]));
        }
        try {
            // The encoder declares UnsupportedEncodingException, which is an IOException, so this
            // catch is needed even for UTF-8.
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (IOException e) {
            return null;
        }
        return execute(httpPost);
    }

    private JSONObject execute(HttpUriRequest request) {
        try {
            // A new client per call means no connections or cookies carry over from one request to
            // the next.
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
            HttpResponse response = httpClient.execute(request);
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            // Only exactly 200 is parsed, so a 404 gives null even with a JSON body. A body
            // holding a JSON array fails in the JSONObject constructor and also gives null.
            return response.getStatusLine().getStatusCode() == 200 ? new JSONObject(body) : null;
        } catch (IOException e) {
            return null;
        } catch (JSONException e) {
            return null;
        }
    }
}
