/*
 * Binds welcome offers into a RecyclerView from a key list and an offer map that the caller
 * supplies. The adapter keeps the caller's references rather than copies, so later changes to them
 * show up on the next bind. Each position maps to a key in woKeys and then to a WelcomeOffer in
 * woList, and onBindViewHolder fills a WelcomeOfferViewHolder with that offer's images, texts and
 * tap handlers. Tapping the bank logo selects the bank's category in MainActivity, the apply
 * button opens the apply URL, and tapping the row goes through startWelcomeOfferActivity.
 */
package com.valredex.hongkongcard.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.WebViewActivity;
import com.valredex.hongkongcard.activity.WelcomeOfferActivity;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.model.WelcomeOffer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class WoRecyclerViewAdapter extends RecyclerView.Adapter<WoRecyclerViewAdapter.WelcomeOfferViewHolder> {
    private LinkedList<String> woKeys;
    /**
     * Values are cast to WelcomeOffer on bind, so every key in woKeys must map to a WelcomeOffer
     * here. A key with no entry yields null and that bind fails.
     */
    private LinkedHashMap<String, Object> woList;
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    
    public WoRecyclerViewAdapter(Context context, LinkedList<String> woKeys, LinkedHashMap<String, Object> woList) {
    	this.woKeys = woKeys;
    	this.woList = woList;
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public WelcomeOfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row layout params from the parent,
        // which the holder's constructor reads for the image height.
        return new WelcomeOfferViewHolder(mLayoutInflater.inflate(R.layout.view_welcomeoffer, parent, false));
    }

    @Override
    public void onBindViewHolder(final WelcomeOfferViewHolder holder, int position) {
    	// The position indexes woKeys, and the key found there picks the offer from woList, so row
    	// order follows woKeys and not the map's own order.
    	final WelcomeOffer wo = (WelcomeOffer) woList.get(woKeys.get(position));
    	
    	// Made for this holder on each bind; it shows the holder's spinner when the gift image
    	// starts loading and hides it on completion or failure.
    	ImageLoadingListener listener = new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				holder.imageProgress.setVisibility(View.VISIBLE);
			}
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				holder.imageProgress.setVisibility(View.GONE);
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				holder.imageProgress.setVisibility(View.GONE);
			}
		};
        
		ImageLoader imageLoader = ImageLoader.getInstance();
        // Rebuilt on each bind. Views are reset before loading, so a recycled row does not keep
        // the previous offer's image. Bitmaps are cached in memory and on disk, stretched to the
        // view's exact size and decoded as RGB_565.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
        
        imageLoader.displayImage(wo.getBankLogo(), holder.bankLogo, options);
        imageLoader.displayImage(wo.getGift(), holder.indexImage, options, listener);
        
        if (!wo.getApplyImpUrl().equals("")) {
            // The tag image loads with the loader's own default options, not the ones built above.
            imageLoader.displayImage(wo.getApplyImpUrl(), holder.impTag);
        } else {
            // A recycled row drops the tag of the offer it showed before.
            imageLoader.cancelDisplayTask(holder.impTag);
            holder.impTag.setImageDrawable(null);
        }
		
        // The listener is replaced on every bind so it captures the current offer; the tap
        // requires mContext to be a MainActivity.
        holder.bankLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Category bankCategory = new Category();
				bankCategory.setRangeId(wo.getBankId());
				bankCategory.setName(wo.getBankName());
				bankCategory.setType(Category.TYPE_WELCOME_OFFER);
				((MainActivity)mContext).selectCategory(bankCategory);
			}
		});
        
		if (!wo.getApplyUrl().equals("")) {
            // Apply text that is blank after trimming, such as " ", falls back to the default
            // button label.
            holder.applyNow.setText(wo.getApplyText().trim().length() == 0 ? mContext.getString(R.string.apply_now_default) : wo.getApplyText());
            holder.applyNow.setVisibility(View.VISIBLE);
			holder.applyNow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, WebViewActivity.class);
					intent.putExtra("url", wo.getApplyUrl());
					mContext.startActivity(intent);
				}
			});
		} else {
			// With no apply URL the button is hidden, so a listener left from a recycled row
			// cannot fire.
			holder.applyNow.setVisibility(View.GONE);
		}
		
        holder.cardName.setText(wo.getCardName());
        holder.title.setText(wo.getWoTitle());
        
        // A tap anywhere on the row opens the offer, either in-app or at its external URL.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startWelcomeOfferActivity(wo);
			}
		});
    }

    @Override
    public int getItemCount() {
        // Counts keys, not map entries, so a map entry with no key in woKeys is never shown.
        return woKeys.size();
    }

    /**
     * An internal offer goes to WelcomeOfferActivity with the WelcomeOffer itself as the "item"
     * extra. An external one instead opens its external URL in WebViewActivity under "url".
     */
    protected void startWelcomeOfferActivity(Object item) {
		Intent intent = new Intent(mContext, WelcomeOfferActivity.class);
		WelcomeOffer wo = (WelcomeOffer)item;
		if (!wo.isExternal()) {
			intent.putExtra("item", wo);
			mContext.startActivity(intent);
		} else {
			Intent i = new Intent(mContext, WebViewActivity.class);
			i.putExtra("url", wo.getExternalUrl());
			mContext.startActivity(i);
		}
	}

    /**
     * Looks up the row's child views once, when the holder is created. rootView is the whole item
     * view and receives the row tap.
     */
    public static class WelcomeOfferViewHolder extends RecyclerView.ViewHolder {
    	View rootView;
    	ImageView bankLogo;
        ImageView impTag;
        Button applyNow;
        TextView cardName;
        TextView title;
        View imageContainer;
        ImageView indexImage;
        ProgressBar imageProgress;

        WelcomeOfferViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            bankLogo = (ImageView) itemView.findViewById(R.id.bank_logo);
            impTag = (ImageView) itemView.findViewById(R.id.imp_tag);
            applyNow = (Button) itemView.findViewById(R.id.apply_now);
            imageContainer = itemView.findViewById(R.id.image_container);
            indexImage = (ImageView) itemView.findViewById(R.id.index_image);
            imageProgress = (ProgressBar) itemView.findViewById(R.id.image_progress);
            cardName = (TextView) itemView.findViewById(R.id.card_name);
            title = (TextView) itemView.findViewById(R.id.title);
            
            // Half the card's width from its layout; the view is not laid out yet.
            imageContainer.setMinimumHeight(itemView.getLayoutParams().width * 1 / 2);
        }
    }

}
