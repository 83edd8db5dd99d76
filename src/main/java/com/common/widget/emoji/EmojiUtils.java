/*
 * Keeps one shared Context; each setContext call replaces the previous one.
 */
package com.common.widget.emoji;

import android.content.Context;

public class EmojiUtils {
    private static Context context;

    public static void setContext(Context context) {
        EmojiUtils.context = context;
    }
}
