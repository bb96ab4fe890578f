package uk.org.galrivio.workaround;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Custom View for VideoView layout, to ensure it uses the whole area
 */
public class StretchVideoView extends VideoView {
    public StretchVideoView(Context context) {
        super(context);
    }

    public StretchVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StretchVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replace the measured size with the values given by our parent, so that
        // getMeasuredWidth() and getMeasuredHeight() report the whole area
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }
}
