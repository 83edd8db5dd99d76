package com.common.widget.photo;

import android.content.Context;

import com.elmevia.model.CacheHandler;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoaderConfigs {
    /**
     * Web images are cached on disk in CacheHandler's web-image folder, the one the 72 h clean empties.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .diskCache(new UnlimitedDiskCache(CacheHandler.getSaveWebImageCacheDir(context)))
                .build();
        ImageLoader.getInstance().init(config);
    }
}
