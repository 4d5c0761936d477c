/*
 * Shows the image URLs from the "image_urls" extra as a grid of cropped thumbnails, and passes the
 * whole array plus the tapped URL on to ImagePagerActivity. onCreate fills the imageUrls field
 * before it sets the adapter, so the grid and the click handler both read that one array.
 */
package com.valredex.hongkongcard.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.core.HKC;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A grid of the images in the extra "image_urls" (String[]). A tap opens ImagePagerActivity on
 * the tapped image.
 */
public class ImageGridActivity extends Activity {
    /**
     * Filled once in onCreate from the intent and read by both the adapter and the click listener,
     * with no null check, so the extra must be present.
     */
    private String[] imageUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_grid);

        imageUrls = getIntent().getStringArrayExtra("image_urls");

        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return imageUrls.length;
            }

            @Override
            public Object getItem(int position) {
                return imageUrls[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The grid hands back a recycled cell as convertView, and a new ImageView is built
                // only when there is none, so the layout and scale settings are applied once per
                // cell.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(ImageGridActivity.this);
                    // Each cell is as wide as its column and 110 dp tall, converted to pixels by
                    // HKC.dp2px.
                    imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HKC.dp2px(110)));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // A recycled cell is pointed at its new URL here, and the image loader takes care
                // of replacing what the cell showed before.
                ImageLoader.getInstance().displayImage(imageUrls[position], imageView);
                return imageView;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pager is given the full array and the URL rather than the position, and it
                // finds its starting page by looking that URL up again.
                Intent intent = new Intent(ImageGridActivity.this, ImagePagerActivity.class);
                intent.putExtra("image_urls", imageUrls);
                intent.putExtra("selected_image", imageUrls[position]);
                startActivity(intent);
            }
        });
    }
}
