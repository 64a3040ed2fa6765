/*
 * Puts vehicle images into views, first from the app's external files directory and otherwise by
 * downloading them from the system's URL, optionally caching the download under the image name so
 * the next call finds it locally. It also crops bitmaps to fixed rectangles and derives file names
 * and extensions from paths. The last downloaded bitmap is kept in a shared field.
 */
package app.com.lightwave.connected.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.DownloadVehicleIcon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class ConnectedImageManager {

    private final static String logTag = "ConnectedImageManager";
    private static ConnectedImageManager instance;
    /**
     * Last bitmap delivered by a download; null until one finishes.
     */
    private Bitmap downloadedImage;

    public static ConnectedImageManager getInstance() {
        if (instance == null) {
            instance = new ConnectedImageManager();
        }

        return instance;
    }

    public void saveImage(Context context, String imageName, Bitmap image) {
        File storeFile = new File(context.getExternalFilesDir(null), imageName);

        // An existing file is never overwritten, so saving a new image under a used name has no
        // effect until deleteImage removes the old file.
        if (!storeFile.exists()) {
            try {
                if (storeFile.createNewFile()) {
                    // A failed write leaves no empty file behind, so a later save can try again.
                    try (FileOutputStream stream = new FileOutputStream(storeFile, false)) {
                        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    } finally {
                        if (storeFile.length() == 0) {
                            storeFile.delete();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteImage(Context context, String imageName) {
        File image = new File(context.getExternalFilesDir(null), imageName);
        if (image.exists()) {
            image.delete();
        }
    }

    private boolean imageExists(Context context, String imageName) {
        return new File(context.getExternalFilesDir(null), imageName).exists();
    }

    public String getImageName(String path) {
        // A path with no slash comes back whole; a/b/car.png gives car.png.
        String[] parts = path.split("/");
        return parts[parts.length - 1];
    }

    private Bitmap loadBitmap(Context context, String imageName) {
        File bitmapFile = new File(context.getExternalFilesDir(null), imageName);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);
    }

    public Bitmap getCroppedImage(Bitmap bitmap, String fileExtension) {
        // Any extension other than png takes the first rectangle; the source must be at least 615
        // by 390 pixels here and 565 by 405 for png, or createBitmap throws
        // IllegalArgumentException.
        if (!fileExtension.equals("png")) {
            return Bitmap.createBitmap(bitmap, 15, 40, 600, 350);
        }

        return Bitmap.createBitmap(bitmap, 25, 75, 540, 330);
    }

    public String getFileExtension(String url) {
        String fileName = ConnectedImageManager.getInstance().getImageName(url);
        // Text after the last dot: car.jpg gives jpg, and a name without a dot comes back whole
        // because lastIndexOf returns -1.
        return fileName.substring(fileName.lastIndexOf('.') + 1);
    }

    public void getVehicleImage(final Context context, final BleSystem system, final ImageView imageView, final boolean saveToFile) {
        if (system.hasImage()) {
            if (imageExists(context, system.getImageName())) {
                Log.d(logTag, "[getVehicleImage] - Getting local image file");
                imageView.setImageBitmap(loadBitmap(context, system.getImageName()));
            } else {
                Log.d(logTag, "[getVehicleImage] - Downloading image");
                // The view is set only in didFinish, once the download reports back.
                new DownloadVehicleIcon(new BitmapAsyncResponse() {
                    @Override
                    public void didFinish(HashMap<String, Bitmap> result) {
                        // The result map is keyed by the requested URL.
                        downloadedImage = result.get(system.getImageUrl());
                        imageView.setImageBitmap(downloadedImage);
                        Log.d(logTag, "[didFinish] - Download finished");

                        if (saveToFile) {
                            Log.d(logTag, "[didFinish] - Has to save file");
                            saveImage(context, system.getImageName(), downloadedImage);
                        }
                    }
                }).execute(new String[][]{{system.getImageUrl()}});
            }
        } else {
            // Systems without an image get the bundled default icon.
            imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_vehicle_icon));
        }
    }

    public Bitmap getDownloadedImage() {
        return downloadedImage;
    }
}
