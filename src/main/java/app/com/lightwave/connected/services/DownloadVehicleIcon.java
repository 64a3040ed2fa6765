/*
 * Background task that downloads each image URL in the array it is given. Each image is decoded at
 * a reduced power-of-two size near 400 by 400 pixels and cropped through the image manager. The
 * resulting URL-to-bitmap map goes to the listener on the UI thread.
 */
package app.com.lightwave.connected.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import app.com.lightwave.connected.utils.BitmapAsyncResponse;
import app.com.lightwave.connected.utils.ConnectedImageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class DownloadVehicleIcon extends AsyncTask<String[], Void, HashMap<String, Bitmap>> {

    /**
     * A new map per task instance, keyed by URL, so a URL given twice keeps only its last bitmap.
     */
    private HashMap<String, Bitmap> bitmapCache;
    private BitmapAsyncResponse responseListener = null;

    public DownloadVehicleIcon(BitmapAsyncResponse listener) {
        responseListener = listener;
        bitmapCache = new HashMap<>();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final HashMap<String, Bitmap> doInBackground(String[]... params) {
        // Only the first array of the varargs is used; any further arrays passed to execute are
        // ignored.
        String[] urlArray = params[0];
        // One try wraps the whole loop, so an IOException on any URL stops the remaining downloads
        // and the partly filled map is still returned.
        try {
            for (String url : urlArray) {
                URL pictureURL = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) pictureURL.openConnection();
                connection.setDoInput(true);
                connection.connect();

                InputStream inputStream = connection.getInputStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the header to fill outWidth and outHeight; it consumes
                // that stream, so the pixels are read from a second stream opened from the URL
                // below.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                options.inSampleSize = calculateInSampleSize(options, 400, 400);
                options.inJustDecodeBounds = false;

                InputStream pictureStream = pictureURL.openStream();
                Bitmap bitmap = BitmapFactory.decodeStream(pictureStream, null, options);
                pictureStream.close();
                String typeFile = ConnectedImageManager.getInstance().getFileExtension(url);
                bitmap = ConnectedImageManager.getInstance().getCroppedImage(bitmap, typeFile);

                bitmapCache.put(url, bitmap);
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmapCache;
    }

    /**
     * Returns the largest power of two for which both halved sides, divided by it, stay at or
     * above the request. For 1600x1200 and 400x400 the halves are 800x600: factor 1 passes
     * (800≥400, 600≥400) and becomes 2, then 600/2=300 fails, so it returns 2 and the image
     * decodes to 800x600. Images no larger than the request on both sides keep 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    @Override
    protected void onPostExecute(HashMap<String, Bitmap> bitmaps) {
        super.onPostExecute(bitmaps);
        // Runs on the UI thread with whatever the background loop collected, which may be partial
        // or empty.
        responseListener.didFinish(bitmaps);
    }
}
