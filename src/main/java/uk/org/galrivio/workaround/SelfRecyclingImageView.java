package uk.org.galrivio.workaround;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} implementation that informs
 * past and current drawables that they are either on- or off-screen, thus
 * allowing them to recycle their bitmap if and only if they have been
 * replaced as displayed drawable <strong>and</strong> are not used as layer drawable.
 */
public class SelfRecyclingImageView extends ImageView {

    /**
     * Creates a new SelfRecyclingImageView.
     */
    public SelfRecyclingImageView(Context context) {
        super(context);
    }

    /**
     * Creates a new SelfRecyclingImageView.
     */
    public SelfRecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Manages drawable usage recursively when setting the "in use" state, if the drawable is a {@link android.graphics.drawable.LayerDrawable}.
     *
     * @param drawable  the drawable we are currently managing
     * @param inUse the "in use" state to set
     */
    private static void setDrawableInUse(Drawable drawable, boolean inUse) {
        if (drawable != null) {
            if (drawable instanceof RecyclingBitmapDrawable) {
                ((RecyclingBitmapDrawable) drawable).setLayerInUse(inUse);
            } else if (drawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) drawable;
                for (int i = 0, z = layerDrawable.getNumberOfLayers(); i < z; i++) {
                    setDrawableInUse(layerDrawable.getDrawable(i), inUse);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // This has been detached from Window, so clear the drawable
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Keep hold of previous Drawable
        final Drawable previousDrawable = getDrawable();

        // Call super to set new Drawable
        super.setImageDrawable(drawable);

        // Notify new Drawable that it is being displayed
        setDrawableInUse(drawable, true);

        // Notify old Drawable so it is no longer being displayed
        setDrawableInUse(previousDrawable, false);
    }

    @Override
    public void setImageResource(int resId) {
        // Keep hold of previous Drawable
        final Drawable previousDrawable = getDrawable();
        super.setImageResource(resId);
        // Notify old Drawable so it is no longer being displayed
        setDrawableInUse(previousDrawable, false);
    }
}
