/*
 * Reads the stored action records once at construction and, when send() finds at least one, posts
 * them as a JSON report from a background AsyncTask thread. Each action becomes an object with
 * Method, Action and Package inside {"report":{"actions":[...]}}, sent as a single URL-encoded
 * form field named report. The reply is read as text and parsed as JSON, and the local records are
 * cleared through A4UDatabase only when the server answers with result 1.
 */
package com.rennenia.applib.recom;

import android.content.Context;
import android.os.AsyncTask;

import com.rennenia.applib.a4u.A4UDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionReport extends AsyncTask<Void, Void, Void> {
    private static String userAgent = "APPLIB/APPS 4 YOU";
    private final String reportUrl = "http://reports.example/mobile/action_report.php";
    private Action actions[];
    private Context context;

    public ActionReport(Context context) {
        this.context = context;
        // Snapshot of the pending actions, used both by send() to decide whether to run and by
        // doInBackground to build the body.
        actions = A4UDatabase.getActionReports(context);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            JSONObject jReport = new JSONObject();
            JSONObject jActions = new JSONObject();
            JSONArray jActions_array = new JSONArray();

            // With no actions, "report" is sent as an empty object, though send() never starts the
            // task in that case.
            if (actions != null && actions.length > 0) {
                for (Action cur : actions) {
                    JSONObject jAction = new JSONObject();
                    jAction.put("Method", cur.method);
                    jAction.put("Action", cur.action);
                    jAction.put("Package", cur.packageName);
                    jActions_array.put(jAction);
                }
                jActions.put("actions", jActions_array);
            }
            jReport.put("report",jActions);
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(reportUrl);
            List nameValuePair = new ArrayList(1);

            // The whole JSON text travels as the value of one form field rather than as the
            // request body itself.
            nameValuePair.add(new BasicNameValuePair("report", jReport.toString()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

            HttpResponse response = httpClient.execute(httpPost);
            InputStream is = response.getEntity().getContent();
            // The reply is decoded as ISO-8859-1, and each line gets a trailing newline.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            // The stored actions are cleared only once the server reports success
            JSONObject outputObj = new JSONObject(sb.toString());
            // The has check keeps a reply without "result" from throwing; a reply that isn't JSON
            // raises JSONException, which is caught silently, so the records stay stored.
            if(outputObj!=null && outputObj.has("result") && outputObj.getInt("result")==1){
                A4UDatabase.clearActionReports(context);
            }

        } catch (JSONException e) {
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An AsyncTask instance can be executed once, so a second send() on the same object throws
     * IllegalStateException.
     */
    public void send(){
        if(actions!=null && actions.length > 0){
            this.execute();
        }
    }

}
