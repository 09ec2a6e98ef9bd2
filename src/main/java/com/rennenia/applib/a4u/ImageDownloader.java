/*
 * Fetches one picture over HTTP on an AsyncTask background thread and overwrites pic<imageId> in
 * the private apps4u directory, where A4UDatabase reads it. Instances made with the five-argument
 * constructor also shrink pictures taller than the screen.
 */
package com.rennenia.applib.a4u;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads a picture and stores it in the apps4u directory.
 */
class ImageDownloader extends AsyncTask<Void, Void, Bitmap> {

    private Context context;
    private int imageId;
    private String baseUrl;
    private Bitmap.CompressFormat format;

    /**
     * Set only by the five-argument constructor; while it is null no scaling is done.
     */
    DisplayMetrics metrics = null;

    public ImageDownloader(Context context, String url, Bitmap.CompressFormat format, int imageId) {
        this.context = context;
        this.imageId = imageId;
        this.baseUrl = url;
        this.format = format;
    }
    
    /**
     * The value of the a4u flag is never read; choosing this constructor is what enables scaling.
     */
    public ImageDownloader(Context context, String url, Bitmap.CompressFormat format, int imageId, boolean a4u) {
        this.context = context;
        this.imageId = imageId;
        this.baseUrl = url;
        this.format = format;
        this.metrics = this.context.getResources().getDisplayMetrics();
    }

    @Override
    protected Bitmap doInBackground(Void... arg0) {
        Bitmap mBitmap = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            // The id is appended directly to baseUrl, so a base ending in "/pic" with id 17
            // requests ".../pic17".
            HttpResponse httpResponse = httpClient.execute(new HttpGet(baseUrl + imageId));
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    InputStream is = httpEntity.getContent();
                    mBitmap = BitmapFactory.decodeStream(is);
                    if (is != null) {
                        is.close();
                    }
                    httpEntity.consumeContent();
                    // scale down pictures taller than the screen
                    if (metrics != null && mBitmap != null) {
                        if (mBitmap.getHeight() > metrics.heightPixels) {
                            float ratio = (float) mBitmap.getWidth() / mBitmap.getHeight();
                            mBitmap = Bitmap.createScaledBitmap(mBitmap, (int)(ratio * metrics.heightPixels), metrics.heightPixels, false);
                        }
                    }
                }
            }
            httpClient.getConnectionManager().shutdown();
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }
        // Any failure above leaves mBitmap null, so the cached file is not touched and the
        // previous picture stays in place.
        if (mBitmap != null) {
            try {
                File cacheDir=context.getDir("apps4u", Context.MODE_PRIVATE);
                (new File(cacheDir,"pic"+imageId)).delete();
                File picture=new File(cacheDir,"pic"+imageId);
                FileOutputStream fos = new FileOutputStream(picture);
                mBitmap.compress(format, 100, fos);
                fos.close();
            } catch (Exception e) {
            }
        }
        // The picture is only saved, never returned, so onPostExecute always receives null.
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
    }

}
