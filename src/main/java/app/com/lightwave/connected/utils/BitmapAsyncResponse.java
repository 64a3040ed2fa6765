/*
 * Callback that receives a finished map of bitmaps keyed by string.
 */
package app.com.lightwave.connected.utils;

import android.graphics.Bitmap;

import java.util.HashMap;

public interface BitmapAsyncResponse {
    void didFinish(HashMap<String, Bitmap> result);
}
