/*
 * Shows the image URLs from the "image_urls" extra as full-screen pages that can be swiped,
 * starting on the page whose URL matches "selected_image". instantiateItem builds a fresh
 * ImageView for each page and adds it to the pager, and destroyItem removes it again. The page's
 * view also serves as its key object.
 */
package com.valredex.hongkongcard.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valredex.hongkongcard.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;

/**
 * Swipes through the images in the extra "image_urls" (String[]), opening on the one whose URL is
 * the extra "selected_image" (the first image when it is not in the list).
 */
public class ImagePagerActivity extends Activity {
    private String[] imageUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);

        // This array also sets the start page below: indexOf returns the first matching position,
        // and -1 for a missing URL, which Math.max turns into 0. For example, with urls [a, b, c]
        // and "b" selected the pager opens on page 1, and with "x" it opens on page 0.
        imageUrls = getIntent().getStringArrayExtra("image_urls");

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageUrls.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // This test only works because instantiateItem returns the ImageView itself as the
                // page's key.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are never recycled: a new view is created each time the pager needs a
                // page, and it is dropped in destroyItem.
                ImageView imageView = new ImageView(ImagePagerActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ImageLoader.getInstance().displayImage(imageUrls[position], imageView);
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // On recreation the pager restores its own page afterwards.
        pager.setCurrentItem(Math.max(0, Arrays.asList(imageUrls).indexOf(getIntent().getStringExtra("selected_image"))));
    }
}
