/*
 * Shows the designs as swipeable pages: a ViewPager whose adapter builds one WallpaperFragment per
 * DESIGNS entry from the drawable id and the page position. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
 * resumes only the visible page and keeps the others merely started.
 */
package com.velvofen.mehndidesigns.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velvofen.mehndidesigns.R;

public class MainActivity extends FragmentActivity {

    /**
     * The order of this array is the page order, and its length is the page count.
     */
    private static final int[] DESIGNS = {R.drawable.design_1, R.drawable.design_2};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return WallpaperFragment.newInstance(DESIGNS[position], position);
            }

            @Override
            public int getCount() {
                return DESIGNS.length;
            }
        });
    }
}
