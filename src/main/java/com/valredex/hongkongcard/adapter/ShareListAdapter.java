/*
 * Binds Share objects into feed rows: each row shows the author's round avatar, name and time, the
 * share image with a loading spinner, a like checkbox and count, and an HTML block of the share
 * text and its comments. Shares are added and replaced by id through the inherited itemList and
 * mKeys. getView reuses each row's ViewHolder and attaches fresh listeners on every bind. After a
 * like request succeeds, it updates the Share in place and calls notifyDataSetChanged so the list
 * rebinds. Tapping the header opens the author's profile, and tapping the image opens a one-image
 * pager.
 */
package com.valredex.hongkongcard.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.ImagePagerActivity;
import com.valredex.hongkongcard.activity.ProfileActivity;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.ShareRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Share;
import com.valredex.hongkongcard.model.ShareComment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONObject;

public class ShareListAdapter extends HKCListAdapter {
	/**
	 * Avatar options: the same caching as the feed image, but corners are rounded by HKC.dp2px(20)
	 * and the bitmap is stretched exactly into the view. RGB_565 uses 2 bytes per pixel instead of
	 * 4.
	 */
	private DisplayImageOptions roundOptions;
	
	public ShareListAdapter(Context context) {
		super(context);
		roundOptions = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new RoundedBitmapDisplayer(HKC.dp2px(20)))
        .build();
		
		// Feed-image options, stored in the inherited options field. resetViewBeforeLoading clears
		// a recycled row's old picture before the new one arrives, and EXIF orientation is
		// honoured.
		this.options = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .imageScaleType(ImageScaleType.NONE_SAFE)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
	}
	
	@Override
	public void addItem(Object object) {
        // Shares are keyed by the string form of their id. A share whose id is already present is
        // ignored, so the first copy keeps its position and data.
        Share share = (Share) object;
        if( !itemList.containsKey(String.valueOf(share.getShareId())) ){
            itemList.put( String.valueOf(share.getShareId()), share );
            mKeys.add(String.valueOf(share.getShareId()));
        }
    }
	
	@Override
    public void setItem(Object object) {
        // Replaces the stored share with the same id without touching mKeys, so its row keeps its
        // position. An id that was never added is dropped rather than appended.
        Share share = (Share) object;
        if( itemList.containsKey(String.valueOf(share.getShareId())) ){
            itemList.put(String.valueOf(share.getShareId()), share);
        }
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	    final Share share = (Share) this.getItem(position);
		final ViewHolder holder;
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.share_list_row, null);
			holder = new ViewHolder();
			holder.topLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout_top);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.author = (TextView) convertView.findViewById(R.id.author);
			holder.publishTime = (TextView) convertView.findViewById(R.id.publish_time);
			holder.imageContainer = convertView.findViewById(R.id.image_container);
			holder.indexImage = (ImageView) convertView.findViewById(R.id.index_image);
			holder.imageProgress = (ProgressBar) convertView.findViewById(R.id.image_progress);
			holder.likeBox = (CheckBox) convertView.findViewById(R.id.chkBox_like);
			holder.likeCount = (TextView) convertView.findViewById(R.id.textView_like_count);
			holder.reply = (TextView) convertView.findViewById(R.id.textView_reply);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A new listener is built on each bind and captures this holder, so the spinner it shows
		// and hides is the one in the row now loading this image.
		ImageLoadingListener listener = new SimpleImageLoadingListener() {
		    
		    @Override
		    public void onLoadingStarted(String imageUri, View view) {
		        holder.imageProgress.setVisibility(View.VISIBLE);
		    }

		    @Override
		    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		    	holder.imageProgress.setVisibility(View.GONE);
		    }

		    @Override
		    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		    	holder.imageProgress.setVisibility(View.GONE);
		    }
		};
		
		// set onclick for topbar
		holder.topLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!HKC.isLoggedIn()){
                    HKC.toast(mContext.getString(R.string.require_login), Toast.LENGTH_SHORT);
				}else{
					Intent intent = new Intent(mContext, ProfileActivity.class);
	           	    intent.putExtra("user", share.getAuthor());
	           	    mContext.startActivity(intent);
				}
			}
		});
		
		// The image box height is the list width minus HKC.dp2px(30). For example, a 1080 px wide
		// list with dp2px(30) returning 90 gives a 990 px tall box.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, parent.getWidth() - HKC.dp2px(30));
		
		holder.imageContainer.setLayoutParams(lp);
		
		imageLoader.displayImage(share.getAuthor().getPresentIconUrl(), holder.avatar, roundOptions);
		imageLoader.displayImage(share.getImage(), holder.indexImage, options, listener);
		
		holder.imageContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showImageZoom(share.getImage());
			}
		});
		
		// The old listener is removed first, so setChecked on a recycled row does not fire the
		// previous share's handler and send a like request.
		holder.likeBox.setOnCheckedChangeListener(null);
		holder.likeBox.setChecked(share.isLiked());
		holder.likeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!HKC.isLoggedIn()){
					HKC.toast(mContext.getString(R.string.require_login), Toast.LENGTH_SHORT);
					// Without a login, the box is flipped back so it keeps showing the share's
					// unchanged like state.
					holder.likeBox.setChecked(isChecked == false);
				}else{
					ShareRequest shareRequest = new ShareRequest((Activity) mContext);
					shareRequest.likeShare(share.getShareId(), new MyCallback() {
						
						@Override
						public void onSuccess(Object response) {
							JSONObject result = (JSONObject) response;
							// The server's "liked" flag decides the new state, not isChecked. The
							// count moves by exactly one, and the Share is updated and the list
							// rebound, so whichever row now shows this share gets the new values.
							if(result.optBoolean("liked")){
								share.setIsLiked(true);
								share.setLikeCount(share.getLikeCount() + 1);
								notifyDataSetChanged();
							}else{
								share.setIsLiked(false);
								share.setLikeCount(share.getLikeCount() - 1);
								notifyDataSetChanged();
							}
						}
						
						@Override
						public void onError(int responseCode, String errorMsg) {
							HKC.toast(errorMsg, Toast.LENGTH_SHORT);
						}
					});
				}
			}
			
		});
		
		holder.author.setText(share.getAuthor().getNickname());
		holder.publishTime.setText(share.getPublishTime());
		// The count is read from the Share, so the rebind after a like response shows the value
		// adjusted there.
		holder.likeCount.setText(share.getLikeCount() + "個正評");
		
		// Builds one HTML string: the author's bold name and the content, then a view-all line
		// when there are more than three replies, then one line per stored comment. A <br> is
		// added only when text already comes before it. For example, content with one newline, 5
		// replies and 2 stored comments gives five lines.
		String replyStr = "";
		
		if(!share.getContent().equals("")){
			replyStr += "<strong><font color=\"#4057a2\">" + share.getAuthor().getNickname() + "</font></strong> " + share.getContent();
			// Only the share's own content has newlines turned into <br>, because Html.fromHtml
			// treats raw newlines as plain whitespace.
			replyStr = replyStr.replace("\n", "<br>");
		}
		
		if(share.getReplyCount() > 3){
			if(!replyStr.equals("")){
				replyStr += "<br>";
			}
			replyStr += "<font color=\"#b2b2b2\">查看全部 " + share.getReplyCount() + " 則回應</font>";
		}
		
		if(share.getReplyCount() > 0){
			for(String key: share.getComments().keySet()){
				if(!replyStr.equals("")){
					replyStr += "<br>";
				}
				
				ShareComment shareComment = share.getComments().get(key);
				replyStr += "<strong><font color=\"#4057a2\">" + shareComment.getUser().getNickname() + "</font></strong> " + shareComment.getContent();
			}
		}
		
		// Html.fromHtml is used only for non-empty text. An empty string still blanks the row,
		// clearing text left from a recycled row.
		if(!replyStr.equals("")){
			holder.reply.setText(Html.fromHtml(replyStr));
		}else{
			holder.reply.setText(replyStr);
		}
		
		return convertView;
	}
	
	/**
	 * Opens the pager with a one-element URL list whose only entry is also passed as the selected
	 * image.
	 */
	private void showImageZoom(String image){
		String[] urls = {image};
		Intent imagePagerIntent = new Intent(mContext, ImagePagerActivity.class);
		imagePagerIntent.putExtra("image_urls", urls);
		imagePagerIntent.putExtra("selected_image", image);
		imagePagerIntent.putExtra("is_call_from_grid", false);
		mContext.startActivity(imagePagerIntent);
	}

	/**
	 * Holds the row's child views, stored with setTag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		RelativeLayout topLayout;
		ImageView avatar;
		TextView author;
		TextView publishTime;
		ImageView indexImage;
		ProgressBar imageProgress;
		CheckBox likeBox;
		TextView likeCount;
		TextView reply;
		View imageContainer;
	}

}
