/*
 * Only the first URL passed to execute is used. The result is true when the image has been moved
 * into place and its URL's MD5 has been stored.
 */
package com.elmevia.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.common.util.MD5;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads the launch image to the ad cache folder as advertise.jpg and saves the MD5 of its URL.
 */
public class AdvertiseLoader extends AsyncTask<String, Void, Boolean> {
    private final Context context;

    public AdvertiseLoader(Context context) {
        // The application context is kept so that a running download holds no activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        File dir = CacheHandler.getSaveAdverCacheDir(context);
        File part = new File(dir, "advertise.jpg.part");
        try (InputStream in = new URL(urls[0]).openStream()) {
            // REPLACE_EXISTING overwrites a .part file left by an earlier failed run.
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Writing to the .part file first means a broken download never replaces a complete
            // advertise.jpg.
            Files.move(part.toPath(), new File(dir, "advertise.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
            SharedPreferenceHandler.saveAdvertisePath(context, MD5.getStringMD5String(urls[0]));
            return true;
        } catch (Exception e) {
            // Any failure, including a bad URL, returns false and leaves the saved MD5 as it was.
            Log.w("AdvertiseLoader", "launch image not loaded: " + e);
            return false;
        }
    }
}
