/*
 * Holds a file path and decodes the file at that path into a Bitmap on demand, opening the file
 * afresh on each loadBitmap call.
 */
package app.messages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExternalScreenShotEvent {
    private String path;

    public ExternalScreenShotEvent(String path) {
        this.path = path;
    }

    public Bitmap loadBitmap() throws IOException {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // A missing or unreadable file fails here with an IOException, before any decoding starts.
        InputStream fs = new FileInputStream(new File(path));
        Bitmap bmp = BitmapFactory.decodeStream(fs, null, bmOptions);
        fs.close();
        return bmp;
    }

    public String getPath() {
        return path;
    }
}
