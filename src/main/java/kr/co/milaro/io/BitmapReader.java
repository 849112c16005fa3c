package kr.co.milaro.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapReader {
    /**
     * Downloads and decodes the image at url; null when the data is no image.
     */
    public static Bitmap urlBitmap(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
