package uk.org.galrivio.workaround;

import android.content.Context;
import android.util.AttributeSet;

import com.sprylab.android.widget.TextureVideoView;

/**
 * Xibo specific implementation of TextureVideoView, whose onMeasure() can be switched
 * to take the dimensions passed in by the parent without measuring the video.
 * @see com.sprylab.android.widget.TextureVideoView
 */
public class XiboTextureVideoView extends TextureVideoView
{
    private boolean overrideOnMeasure;

    public XiboTextureVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XiboTextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if ( overrideOnMeasure == true)
        {
            // set our dimensions to be those we were passed, and perform no measurement
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            // default behaviour
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Sets whether onMeasure() uses the passed dimensions instead of measuring.
     */
    public void setOverrideOnMeasure(boolean on)
    {
        this.overrideOnMeasure = on;
    }
}
