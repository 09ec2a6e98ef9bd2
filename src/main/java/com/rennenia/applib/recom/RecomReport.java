/*
 * Describes one recommendation run and posts it as a JSON report from a background AsyncTask
 * thread when send() is called. The summary carries the method, a matching count, a not-installed
 * count, the duration and the minimum, average and maximum relevance, and, when the list of ranked
 * apps isn't empty, one entry per app. The JSON is sent as a single URL-encoded form field named
 * report; the reply is read to the end and nothing depends on its content.
 */
package com.rennenia.applib.recom;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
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

public class RecomReport extends AsyncTask<Void, Void, Void> {
    private static String userAgent = "APPLIB/APPS 4 YOU";
    private final String reportUrl = "http://reports.example/mobile/recom_report.php";
    private LinkedList<AppRank> appRanks;
    private int method, matching, notInstalled;
    private long duration;
    private float minRelevance, avgRelevance, maxRelevance;

    /**
     * Relevances arrive in the order max, avg, min, which differs from the order they are written
     * into the JSON.
     */
    public RecomReport(int method, int matching, int ni, long duration, float maxRelev, float avgRelev, float minRelev, LinkedList<AppRank> appRanks) {
        this.appRanks = new LinkedList<AppRank>();

        this.method = method;
        this.matching = matching;
        this.notInstalled = ni;
        this.duration = duration;
        this.maxRelevance = maxRelev;
        this.avgRelevance = avgRelev;
        this.minRelevance = minRelev;
        // The field ends up holding the caller's list itself; a null argument leaves it null,
        // which doInBackground tolerates.
        this.appRanks = appRanks;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            JSONObject jReport = new JSONObject();
            JSONObject jRecomInfo = new JSONObject();
            JSONArray jAppRanks = new JSONArray();

            jRecomInfo.put("Method", method);
            jRecomInfo.put("Matching", matching);
            jRecomInfo.put("NotInstalled", notInstalled);
            // org.json rejects NaN and infinite numbers with JSONException, so a NaN relevance
            // such as an average over zero apps stops the task before any request; that exception
            // is caught without logging.
            jRecomInfo.put("MinRelev", minRelevance);
            jRecomInfo.put("AvgRelev", avgRelevance);
            jRecomInfo.put("MaxRelev", maxRelevance);
            jRecomInfo.put("Duration", duration);

            // For a null or empty list the AppsRanks key is left out and only the summary is sent.
            if (appRanks != null && appRanks.size() > 0) {
                for (AppRank cur : appRanks) {
                    JSONObject jAppRank = new JSONObject();
                    jAppRank.put("AppId", cur.appId);
                    jAppRank.put("Rank", cur.score);
                    // MatchCnt is the number of distinct phrases in the app's concept map, e.g. 3
                    // for concepts {a, b, c}.
                    jAppRank.put("MatchCnt", cur.concepts.size());
                    jAppRanks.put(jAppRank);
                }
                jRecomInfo.put("AppsRanks", jAppRanks);
            }
            jReport.put("report",jRecomInfo);

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(reportUrl);
            List nameValuePair = new ArrayList(1);

            // The whole JSON text goes as the value of one form field.
            nameValuePair.add(new BasicNameValuePair("report", jReport.toString()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

            HttpResponse response = httpClient.execute(httpPost);
            InputStream is = response.getEntity().getContent();
            // The body is drained line by line and the stream closed; unlike ActionReport, no
            // stored data is changed by the reply.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();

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

    public void send(){
        // There is no emptiness check here, and since an AsyncTask runs once per instance, calling
        // send() twice throws IllegalStateException.
        this.execute();
    }

}
