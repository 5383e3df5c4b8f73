/*
 * Starts MainActivity under Robolectric and checks that each pager page shows its own design and
 * the three button labels. showPage is also used by WallpaperFragmentTest, which reaches pages the
 * same way: it moves the pager, runs pending main-thread work and fetches that page's fragment
 * from the adapter.
 */
package com.velvofen.mehndidesigns.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.velvofen.mehndidesigns.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Moves the app's pager to a page, as a swipe would, and gives that page's fragment. */
    static WallpaperFragment showPage(MainActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        // Without this idle the pager's fragment transaction may not have run yet, and the
        // fragment could have no view to read.
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentStatePagerAdapter returns the fragment it already holds for a live position, so
        // this gives the page the pager made instead of a new one.
        return (WallpaperFragment) pager.getAdapter().instantiateItem(pager, position);
    }

    /** The word on one of a page's buttons: the TextView that its LinearLayout holds. */
    private static CharSequence label(View page, int button) {
        return ((TextView) ((ViewGroup) page.findViewById(button)).getChildAt(0)).getText();
    }

    @Test
    public void startShowsEachDesignOnItsPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        View page = showPage(activity, 0).getView();
        Drawable first = ((PhotoView) page.findViewById(R.id.wall_img)).getDrawable();
        // The sizes differ per design (100×160 here, 120×180 on page 1), so a page showing the
        // wrong drawable fails these checks.
        assertEquals(100, first.getIntrinsicWidth());
        assertEquals(160, first.getIntrinsicHeight());
        assertEquals("Set as", label(page, R.id.set_as));
        assertEquals("Download", label(page, R.id.download_button));
        assertEquals("Share", label(page, R.id.share_to_whatsapp));

        Drawable second = ((PhotoView) showPage(activity, 1).getView().findViewById(R.id.wall_img)).getDrawable();
        assertEquals(120, second.getIntrinsicWidth());
        assertEquals(180, second.getIntrinsicHeight());
    }
}
