/*
 * Robolectric tests that check custom views against the Android measure and attach cycle, and
 * check Glide's startup setup. The helper builds an AspectRatioImageView from attribute strings
 * with a 2:1 bitmap, and the aspect test measures three such views under different specs and
 * parents. The list test attaches a DetachingRecyclerView to a window's root and removes it, and
 * the Glide test reads a private field of the Glide singleton.
 */
package com.selririx.lagunatal2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own freshly
     * started activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Flags and widthRatio are raw attribute strings; every view made here points its ratio target
     * at android.R.id.custom and carries a 200 by 100 bitmap, a 2:1 shape that the expected
     * heights below rely on.
     */
    private AspectRatioImageView imageView(String flags, String widthRatio) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioEnabled, flags)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.ratioTargetId, "@android:id/custom")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawableAndItsAncestorCap() {
        // With an exact width of 400 and a free height, the expected height of 200 is 400 divided
        // by the drawable's 2:1 shape.
        AspectRatioImageView heightFollows = imageView("width", "1");
        heightFollows.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(400, heightFollows.getMeasuredWidth());
        assertEquals(200, heightFollows.getMeasuredHeight());

        FrameLayout target = new FrameLayout(activity);
        target.setId(android.R.id.custom);
        AspectRatioImageView fits = imageView("width|height", "0.5");
        target.addView(fits);
        // The target's layout params are set to 1000 by 1000; the expected width of 500 is that
        // width times the 0.5 ratio, which is below the 900 limit, and the height of 250 keeps the
        // 2:1 shape.
        target.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        fits.measure(MeasureSpec.makeMeasureSpec(900, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(900, MeasureSpec.AT_MOST));
        assertEquals(500, fits.getMeasuredWidth());
        assertEquals(250, fits.getMeasuredHeight());

        // Shown in a window with no view of that id, it measures uncapped.
        AspectRatioImageView uncapped = imageView("width", "0.5");
        activity.setContentView(uncapped);
        uncapped.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, uncapped.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Adding the list to a root already in the activity's window attaches it, so the removal
        // on the next line is a real detach.
        root.addView(list);
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsGlideConfigurationInTheManifest() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The field is read by its name, so the test breaks if Glide renames it.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
