/*
 * Exercises the app's custom views and its Glide setup under Robolectric, each test building its
 * own activity and checking one behaviour through a measure, draw, attach and detach, or manifest
 * read. Only the draw test touches state outside its own objects: the static CanvasLimits fields
 * it reads afterwards.
 */
package velsazo.insurance.faqoflam.net;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    @Test
    public void aspectRatioImageViewFitsTheDrawableInsideTheBox() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The adjust attribute gets both flags, so the view may shrink either side to keep the
        // drawable's shape.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // AT_MOST lets the view pick any size up to 300 on each side, and a 200 by 100 drawable
        // should keep its 2:1 shape, for example 300 by 150.
        int box = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        view.measure(box, box);
        int w = view.getMeasuredWidth();
        // The delta of one allows for rounding when one side is derived from the other.
        assertEquals(2 * view.getMeasuredHeight(), w, 1);
        assertTrue(w > 0 && w <= 300);

        // A ratio ancestor that no ancestor of the shown view is leaves the box as it is.
        attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ratioParent, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView shown = new AspectRatioImageView(activity, attrs);
        // Set as content view, the image gets a real parent chain, and none of its parents has the
        // id recycler, so the 0.5 width ratio has nothing to apply to.
        activity.setContentView(shown);
        int exactly = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        // With EXACTLY specs the expected width is the 300 given, unchanged by the ratio.
        shown.measure(exactly, exactly);
        assertEquals(300, shown.getMeasuredWidth());
    }

    @Test
    public void maxTextureSizeLayoutReadsTheLimitsOnTheFirstAcceleratedDraw() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, Robolectric.buildAttributeSet().build());
        // Gives the layout 10 by 10 bounds, matching the bitmap the canvas draws into.
        layout.layout(0, 0, 10, 10);
        // The anonymous Canvas reports hardware acceleration and fixed limits, so the test can
        // check that exactly 4096 and 2048 reach CanvasLimits.
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 2048; }
        });
        assertEquals(4096, CanvasLimits.maxWidth);
        assertEquals(2048, CanvasLimits.maxHeight);
        // Once the limits are read, the layout is expected to have turned off its own drawing.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // The root must be in the activity's window, or adding the list would never attach it and
        // removing it would never detach it.
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity, Robolectric.buildAttributeSet().build());
        // An empty adapter is enough, since only whether it is dropped matters.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) { return null; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int i) { }
            @Override public int getItemCount() { return 0; }
        });
        root.addView(list);
        // Removal from an attached parent runs the detach callback that is expected to clear the
        // adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() {
        // ManifestParser builds the GlideModule classes declared as meta-data in the app's
        // manifest; exactly one, a GlideConfiguration, is expected.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
