/*
 * A RecyclerView that drops its adapter whenever it is detached from a window, so a view removed
 * from the screen no longer holds the adapter or the data behind it.
 */
package velsazo.insurance.faqoflam.net;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super (context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        swapAdapter(null, true);
    }
}
