/*
 * Turns privileges into list rows built from the slider_privilege layout. Items enter through
 * addItem, which appends each new news id to mKeys and stores the privilege in itemList, or
 * through setItem, which swaps the stored object for an id already listed. getView binds one
 * privilege per row: it loads the bank logo, content image and optional tag image through the
 * shared image loader, and shows an apply button that opens the apply link in WebViewActivity.
 */
package com.valredex.hongkongcard.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.WebViewActivity;
import com.valredex.hongkongcard.activity.fragment.WotFragment;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Privilege;
import com.valredex.hongkongcard.utility.GA;
import com.valredex.hongkongcard.view.HKcardIconView;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;

/**
 * Adapter for privilege rows, keyed by news id. A row shows what the home slider's privilege slide
 * shows, from the same layout.
 */
public class PrivilegeListAdapter extends HKCListAdapter {
    /**
     * Row views are found once when a row is inflated and kept as its tag, so a recycled row skips
     * the lookups.
     */
    static class ViewHolder {
        ImageView bankLogo;
        ImageView impTag;
        Button applyNow;
        TextView title;
        View imageContainer;
        ImageView indexImage;
        ProgressBar imageProgress;
        TextView promotionPeriod;
        HKcardIconView categoryIcon;
        TextView category;
    }
    private GA ga;
    // Only its category-icon table is used.
    private WotFragment iconTable = new WotFragment();

    public PrivilegeListAdapter(Context context) {
        super(context);
        ga = new GA((HKC) context.getApplicationContext());
    }

    /**
     * Adds a privilege only if its news id is new, so the first one kept stays in its place.
     */
    @Override
    public void addItem(Object item) {
        // The cast fails for any item that is not a Privilege. A repeated news id is ignored, so
        // the newer copy is dropped rather than merged, and the map and key list each grow by one
        // entry together.
        Privilege privilege = (Privilege) item;
        if (!itemList.containsKey(privilege.getNewsId())) {
            itemList.put(privilege.getNewsId(), privilege);
            mKeys.add(privilege.getNewsId());
        }
    }

    /**
     * Replaces a privilege only if its news id is already listed.
     */
    @Override
    public void setItem(Object item) {
        // mKeys is left alone, so the row keeps its position; an id not yet listed is ignored
        // rather than added.
        Privilege privilege = (Privilege) item;
        if (itemList.containsKey(privilege.getNewsId())) {
            itemList.put(privilege.getNewsId(), privilege);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Privilege privilege = (Privilege) getItem(position);

        // Final so the image listener below can reach this row's progress bar.
        final ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.slider_privilege, null);

            holder = new ViewHolder();
            holder.bankLogo = (ImageView) convertView.findViewById(R.id.bank_logo);
            holder.impTag = (ImageView) convertView.findViewById(R.id.imp_tag);
            holder.applyNow = (Button) convertView.findViewById(R.id.apply_now);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.imageContainer = convertView.findViewById(R.id.image_container);
            holder.indexImage = (ImageView) convertView.findViewById(R.id.index_image);
            holder.imageProgress = (ProgressBar) convertView.findViewById(R.id.image_progress);
            holder.promotionPeriod = (TextView) convertView.findViewById(R.id.promotion_period);
            holder.categoryIcon = (HKcardIconView) convertView.findViewById(R.id.category_icon);
            holder.category = (TextView) convertView.findViewById(R.id.category);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A new listener on each bind shows the spinner when the content image starts loading and
        // hides it when loading completes.
        ImageLoadingListener listener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                holder.imageProgress.setVisibility(View.VISIBLE);
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.imageProgress.setVisibility(View.GONE);
            }
        };

        // Integer arithmetic halves the list width and rounds down, so a 1081 pixel wide list
        // gives a 540 pixel minimum image height; before layout the width is 0, which sets no
        // minimum.
        holder.imageContainer.setMinimumHeight(parent.getWidth() * 1 / 2);

        imageLoader.displayImage(privilege.getBankLogo(), holder.bankLogo, options);
        imageLoader.displayImage(privilege.getContentImg(), holder.indexImage, options, listener);
        // A recycled row may still show the tag of an earlier privilege.
        holder.impTag.setImageDrawable(null);
        if (!privilege.getApplyImpUrl().equals("")) {
            imageLoader.displayImage(privilege.getApplyImpUrl(), holder.impTag);
        }

        // An empty apply link hides the button. Apply text that is blank after trimming falls back
        // to the apply_now_default string; otherwise the untrimmed text is shown.
        if (!privilege.getApplyUrl().equals("")) {
            holder.applyNow.setText(privilege.getApplyText().trim().length() == 0 ? mContext.getString(R.string.apply_now_default) : privilege.getApplyText());
            holder.applyNow.setVisibility(View.VISIBLE);
            // The listener is set on every bind, so a recycled button opens this row's link and
            // not the one from the privilege it showed before.
            holder.applyNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ga.click("最新優惠", privilege.getBankName(), privilege.getTitle());
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra("url", privilege.getApplyUrl());
                    mContext.startActivity(intent);
                }
            });
        } else {
            holder.applyNow.setVisibility(View.GONE);
        }

        holder.title.setText(privilege.getTitle());
        holder.promotionPeriod.setText(privilege.getExpiredDate());
        // The category code is lowercased before the lookup. The entry's "icon" text goes to the
        // icon view, and its "color" string goes through Color.parseColor, which throws
        // IllegalArgumentException on a colour it cannot read.
        HashMap categoryIcon = iconTable.getCategoryIcon(privilege.getCategoryCode().toLowerCase());
        holder.categoryIcon.setText((String) categoryIcon.get("icon"));
        holder.categoryIcon.setTextColor(Color.parseColor((String) categoryIcon.get("color")));
        holder.category.setText(privilege.getCategory());

        return convertView;
    }
}
