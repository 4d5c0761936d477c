/*
 * Shows welcome offers in a list, one row per card, keyed by card id. addItem and the setItem
 * overloads keep the inherited itemList map and mKeys list in step. getView reads an offer by
 * position, reuses the row's views through a ViewHolder stored as the view tag, and fills them.
 * Images load asynchronously through the inherited imageLoader, and a progress bar shows while the
 * gift image loads. Taps go to MainActivity to select the bank's category, or to WebViewActivity
 * to open the apply link.
 */
package com.valredex.hongkongcard.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.WebViewActivity;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.model.WelcomeOffer;
import com.valredex.hongkongcard.utility.GA;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class WelcomeOfferListAdapter extends HKCListAdapter {
    /**
     * Holds the row's child views after the first findViewById pass, so a recycled row is filled
     * without looking them up again.
     */
    static class ViewHolder {
		ImageView bankLogo;
    	ImageView impTag;
        Button applyNow;
        TextView cardName;
        View imageContainer;
        ImageView indexImage;
        ProgressBar imageProgress;
        
        TextView cardType;
        LinearLayout incomeContainer;
        TextView income;
        TextView mile;
    }
    private GA ga;
    
	public WelcomeOfferListAdapter(Context context) {
		super(context);
		
		// The application context is cast to HKC here, so any other Application type throws
		// ClassCastException when the adapter is built.
		ga = new GA((HKC)context.getApplicationContext());
	}
	
	@Override
	public void addItem(Object item) {
		// Adds only a card id not seen yet. A second offer with the same id is ignored, so the
		// first one stays and mKeys keeps one entry per id in insertion order.
		WelcomeOffer wo = (WelcomeOffer)item;
		if (!itemList.containsKey(wo.getCardId())) {
			itemList.put(wo.getCardId(), wo);
			mKeys.add(wo.getCardId());
		}
	}
	
	@Override
	public void setItem(Object item) {
		// Replaces the offer for a known card id and never adds one, so mKeys and the row order
		// stay the same; an unknown id is dropped.
		WelcomeOffer wo = (WelcomeOffer)item;
		if (itemList.containsKey(wo.getCardId())) {
			itemList.put(wo.getCardId(), wo);
		}
	}
	/**
	 * Behaves like the Object overload; a caller whose argument is typed WelcomeOffer binds to
	 * this one at compile time instead of the override.
	 */
	public void setItem(final WelcomeOffer wo) {
		if (itemList.containsKey(wo.getCardId())) {
			itemList.put(wo.getCardId(), wo);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        final WelcomeOffer wo = (WelcomeOffer) getItem(position);
		
        final ViewHolder holder;
        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // views are cached in a new ViewHolder.
        if (convertView == null) {
        	convertView = layoutInflater.inflate(R.layout.welcome_offer_list_row, null);
        	
        	holder = new ViewHolder();
        	holder.bankLogo = (ImageView) convertView.findViewById(R.id.bank_logo);
            holder.impTag = (ImageView) convertView.findViewById(R.id.imp_tag);
            holder.applyNow = (Button) convertView.findViewById(R.id.apply_now);
            
            holder.cardName = (TextView) convertView.findViewById(R.id.card_name);
            
            holder.imageContainer = convertView.findViewById(R.id.image_container);
            holder.indexImage = (ImageView) convertView.findViewById(R.id.index_image);
            holder.imageProgress = (ProgressBar) convertView.findViewById(R.id.image_progress);
            
            holder.cardType = (TextView) convertView.findViewById(R.id.card_type);
            holder.incomeContainer = (LinearLayout) convertView.findViewById(R.id.income_container);
            holder.income = (TextView) convertView.findViewById(R.id.income);
            holder.mile = (TextView) convertView.findViewById(R.id.mile);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Built on each call and tied to this holder, so it toggles the spinner of the row being
        // filled: start shows it, and both completion and failure hide it.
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
        
        // The minimum height is half the list's width, rounded down by integer division: a
        // 721-pixel-wide parent gives 360. Before the parent is laid out, getWidth() returns 0 and
        // there is no minimum.
        holder.imageContainer.setMinimumHeight(parent.getWidth() * 1 / 2);
        
        imageLoader.displayImage(wo.getBankLogo(), holder.bankLogo, options);
        imageLoader.displayImage(wo.getGift(), holder.indexImage, options, listener);
        
        // A non-empty apply image URL is loaded into the tag without the display options the other
        // two images use.
        if (!wo.getApplyImpUrl().equals("")) {
            imageLoader.displayImage(wo.getApplyImpUrl(), holder.impTag);
        } else {
            // A recycled row drops the tag of the offer it showed before.
            imageLoader.cancelDisplayTask(holder.impTag);
            holder.impTag.setImageDrawable(null);
        }
        
        // The listener is set again on every call, so a recycled row opens the category of its
        // current offer. The tap builds a welcome-offer Category from the bank id and name, and
        // needs the adapter's context to be a MainActivity.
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
            // The button text falls back to the default string when the offer's text is blank
            // after trimming, for example "  ".
            holder.applyNow.setText(wo.getApplyText().trim().length() == 0 ? mContext.getString(R.string.apply_now_default) : wo.getApplyText());
            holder.applyNow.setVisibility(View.VISIBLE);
			// The tap passes the bank and card names to ga.click before the apply URL opens in
			// WebViewActivity.
			holder.applyNow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ga.click("申請信用卡", wo.getBankName(), wo.getCardName());
					Intent intent = new Intent(mContext, WebViewActivity.class);
					intent.putExtra("url", wo.getApplyUrl());
					mContext.startActivity(intent);
				}
			});
		} else {
			// The button is hidden when there is no apply URL; a listener left over from a
			// recycled row stays set but cannot be tapped while the button is gone.
			holder.applyNow.setVisibility(View.GONE);
		}
        holder.cardName.setText(wo.getCardName());
        holder.cardType.setText(wo.getCardType());
        holder.income.setText(wo.getIncome());
        // Reset to horizontal first, because a recycled row may still be vertical from a longer
        // income text it showed before.
        holder.incomeContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Stack the income row vertically once the text is laid out and wraps
        holder.income.post(new Runnable() {
			@Override
			public void run() {
				if (holder.income.getLineCount() > 1)
					holder.incomeContainer.setOrientation(LinearLayout.VERTICAL);
			}
		});
        holder.mile.setText(wo.getMile());

		return convertView;
	
	}

}
