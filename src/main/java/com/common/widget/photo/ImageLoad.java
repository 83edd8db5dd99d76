package com.common.widget.photo;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zc.gdej.R;

public class ImageLoad {
    public enum Type {
        /** An address that gives a new image each time, such as an image code: never cached. */
        Retry
    }

    public static void displayImage(Context context, String url, ImageView imageView, Type type) {
        boolean cache = type != Type.Retry;
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(cache)
                .cacheOnDisk(cache)
                .showImageOnFail(R.drawable.app_ico)
                .build();
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }
}
