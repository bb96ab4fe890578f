package uk.org.galrivio.workaround;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.Objects;

/**
 * A BitmapDrawable that is recycled if not used by any display and layer drawables,
 * and not retained.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

    private int viewUses;
    private int layerUses;
    private int hardRefs;
    private int targetWidth;
    private int targetHeight;

    public RecyclingBitmapDrawable(String clientTag, Resources res, Bitmap bitmap) {
        super(res, bitmap);

        this.viewUses = 0;
        this.layerUses = 0;
        this.hardRefs = 0;
        this.targetHeight = 0;
        this.targetWidth = 0;

        Objects.requireNonNull(bitmap, "Bitmap is null");
    }

    /**
     * Recycle the bitmap if this drawable is no longer used and not retained.
     * Once the bitmap has been recycled this Drawable can no longer be drawn.
     */
    synchronized public void recycleIfUnused() {
        if (viewUses <= 0 && layerUses <= 0 && hardRefs <= 0 && isBitmapValid()) {
            this.getBitmap().recycle();
        }
    }

    synchronized public  void release() {
        hardRefs--;
    }

    synchronized public int getTargetHeight() {
        return targetHeight;
    }

    synchronized public int getTargetWidth() {
        return targetWidth;
    }

    synchronized public boolean isBitmapValid() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * This is the size of the view for which the image has been created
     * @param width
     * @param height
     */
    synchronized public void setTargetSize(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    /**
     * Notify the drawable that the displayed state has changed. Internally a
     * counter is incremented/decremented.
     *
     * @param inUse The new in use value
     */
    public void setViewInUse(boolean inUse) {
        synchronized (this) {
            if (inUse) {
                viewUses++;
            } else {
                viewUses--;
            }
        }
        recycleIfUnused();
    }

    public void setLayerInUse(boolean inUse) {
        synchronized (this) {
            if (inUse) {
                layerUses++;
            } else {
                layerUses--;
            }
        }
        recycleIfUnused();
    }

    synchronized public void retain() {
        hardRefs++;
    }
}
