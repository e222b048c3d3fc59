package velsazo.insurance.faqoflam.net;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout with a custom onDraw() code that reports the maximum texture size used by
 * the Canvas if the device supports hardware acceleration.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, LinearLayout skips onDraw, and the limits would never be read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only a hardware-accelerated canvas reports the GPU texture limits, and the getters need
        // API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            CanvasLimits.maxWidth = canvas.getMaximumBitmapWidth(); // Requires API 14.
            CanvasLimits.maxHeight = canvas.getMaximumBitmapHeight(); // Requires API 14.
        }
        // The limits are read on the first draw only. Later draws skip onDraw.
        setWillNotDraw(true);
    }
}
