/*
 * Builds the view for one slide, using the JSON entry at a given index of the array returned by
 * HKC.getWotArray(). newInstance stores that index in the fragment arguments, and onCreate reads
 * it back. onCreateView reads the entry's "type" and fills one of five layouts (welcome offer,
 * privilege, blog, image or video), loads pictures through the shared ImageLoader and wires taps
 * that start other activities with either the model object or a URL. An unknown type, or any
 * exception while building, yields the empty slide layout so a page is still returned.
 * getCategoryIcon turns a category code into the icon text and colour used by the privilege and
 * blog slides.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.BlogActivity;
import com.valredex.hongkongcard.activity.PrivilegeActivity;
import com.valredex.hongkongcard.activity.VideoViewActivity;
import com.valredex.hongkongcard.activity.WebViewActivity;
import com.valredex.hongkongcard.activity.WelcomeOfferActivity;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Blog;
import com.valredex.hongkongcard.model.Privilege;
import com.valredex.hongkongcard.model.WelcomeOffer;
import com.valredex.hongkongcard.utility.GA;
import com.valredex.hongkongcard.view.HKcardIconView;
import com.valredex.hongkongcard.view.VideoEnabledWebView.VideoEnabledWebView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * One instance renders exactly one entry. The index and the image options set up in the lifecycle
 * methods are kept in fields and read later by onCreateView and the click listeners.
 */
public class WotFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the slide index. It is unrelated to the JSON
     * "type" field, even though the string is the same.
     */
    private static final String ARG_POSITION = "type";
    /**
     * Released and cleared in onDestroyView whenever it is non-null.
     */
    private VideoEnabledWebView mWebView;
    private RelativeLayout mImageContainer;
    /**
     * Index into HKC.getWotArray(). It keeps Java's default of 0 when the fragment has no
     * arguments.
     */
    private int mPosition;
    /**
     * Built in onCreate only when arguments exist. The welcome offer and privilege apply buttons
     * call it when clicked.
     */
    private GA ga;

    /**
     * The index goes into the arguments Bundle rather than a constructor parameter because the
     * framework recreates fragments through the no-arg constructor and restores only their
     * arguments.
     */
    public static WotFragment newInstance(int position) {
        WotFragment f = new WotFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call must run first, as the Fragment lifecycle requires.
        super.onCreate(savedInstanceState);
        // Arguments are absent only if the fragment was created without newInstance. In that case
        // both the position and ga keep their defaults.
        if (getArguments() != null) {
            mPosition = getArguments().getInt(ARG_POSITION);
            // The cast requires the application object to be an HKC. Any other class throws
            // ClassCastException here.
            ga = new GA((HKC) getActivity().getApplicationContext());
        }
    }

    /**
     * Assigned in onCreateView and shared by every displayImage call in that method.
     */
    protected ImageLoader imageLoader;

    /**
     * Square-cornered options used for logos, main images and thumbnails.
     */
    protected DisplayImageOptions options;

    /**
     * Same settings as options plus rounded corners. Only the blog author avatar uses it.
     */
    protected DisplayImageOptions roundOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getInstance returns the process-wide loader, so the caches behind it are shared with the
        // rest of the app.
        imageLoader = ImageLoader.getInstance();

        //init option
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The corner radius is 25 passed through HKC.dp2px, so it scales with screen density as
        // that helper defines.
        roundOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(HKC.dp2px(25)))
                .build();

        // Every branch and the catch block assign this before the return.
        ViewGroup rootView = null;

        // A single catch covers the whole build. A missing JSON key, a bad index, a null container
        // or a bad colour string each ends in the empty slide rather than a crash.
        try {
            // JSONArray.get throws JSONException for an index outside the array, and the cast
            // throws ClassCastException if the element is not an object. Both are caught below.
            final JSONObject wotItem = (JSONObject) HKC.getWotArray().get(mPosition);

            // getString throws JSONException when "type" is missing. The match below is exact and
            // case-sensitive.
            String type = wotItem.getString("type");

            if (type.equals("welcomeoffer")) {
                final WelcomeOffer wo = WelcomeOffer.make(wotItem);
                // Passing the container with attachToRoot false applies its layout params without
                // attaching, which leaves attaching the returned view to the container.
                rootView = (ViewGroup) inflater.inflate(R.layout.slider_welcomeoffer, container, false);

                // The holder collects the found views once and is stored as the root view's tag.
                // The listeners below read from it.
                final WoViewHolder holder = new WoViewHolder();
                holder.bankLogo = (ImageView) rootView.findViewById(R.id.bank_logo);
                holder.impTag = (ImageView) rootView.findViewById(R.id.imp_tag);
                holder.applyNow = (Button) rootView.findViewById(R.id.apply_now);
                holder.cardName = (TextView) rootView.findViewById(R.id.card_name);
                holder.imageContainer = rootView.findViewById(R.id.image_container);
                holder.indexImage = (ImageView) rootView.findViewById(R.id.index_image);
                holder.imageProgress = (ProgressBar) rootView.findViewById(R.id.image_progress);
                holder.cardTypeContainer = (LinearLayout) rootView.findViewById(R.id.card_type_container);
                holder.cardTypeLabel = (TextView) rootView.findViewById(R.id.card_type_label);
                holder.cardType = (TextView) rootView.findViewById(R.id.card_type);
                holder.incomeContainer = (LinearLayout) rootView.findViewById(R.id.income_container);
                holder.incomeLabel = (TextView) rootView.findViewById(R.id.income_label);
                holder.income = (TextView) rootView.findViewById(R.id.income);
                holder.mileContainer = (LinearLayout) rootView.findViewById(R.id.mile_container);
                holder.mile = (TextView) rootView.findViewById(R.id.mile);

                rootView.setTag(holder);

                // Shows the progress bar while the main image loads and hides it on completion.
                // Only these two callbacks are overridden, so a failed or cancelled load leaves
                // the bar as it was.
                ImageLoadingListener simpleImageLoadingListener = new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        holder.imageProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        holder.imageProgress.setVisibility(View.GONE);
                    }

                };


                // The minimum height is half the container width using integer arithmetic. For
                // example, a width of 1080 gives 540, and 1081 also gives 540. A null container
                // throws here and falls into the catch.
                holder.imageContainer.setMinimumHeight(container.getWidth() * 1 / 2);
                // The logo loads without a listener, so only the main gift image drives the
                // progress bar.
                imageLoader.displayImage(wo.getBankLogo(), holder.bankLogo, options);
                imageLoader.displayImage(wo.getGift(), holder.indexImage, options, simpleImageLoadingListener);

                // The tag image loads only for a non-empty URL and uses the loader's default
                // options, not the caching options above.
                if (!wo.getApplyImpUrl().equals("")) {
                    imageLoader.displayImage(wo.getApplyImpUrl(), holder.impTag);
                }
                // The apply button appears only when an apply URL exists. A label that is empty or
                // only spaces, such as "  ", trims to length 0 and falls back to
                // R.string.apply_now_default.
                if (!wo.getApplyUrl().equals("")) {
                    holder.applyNow.setText(wo.getApplyText().trim().length() == 0 ? getActivity().getString(R.string.apply_now_default) : wo.getApplyText());
                    holder.applyNow.setVisibility(View.VISIBLE);
                    holder.applyNow.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            ga.click("申請信用卡", wo.getBankName(), wo.getCardName());
                            // The apply URL opens in WebViewActivity under the "url" extra.
                            // getActivity() is evaluated at click time.
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("url", wo.getApplyUrl());
                            getActivity().startActivity(intent);
                        }
                    });
                } else {
                    holder.applyNow.setVisibility(View.GONE);
                }

                holder.cardName.setText(wo.getCardName());
                holder.cardType.setText(wo.getCardType());
                holder.income.setText(wo.getIncome());
                holder.mile.setText(wo.getMile());

                // Tapping the slide outside the button opens the detail screen with the whole
                // WelcomeOffer as the "item" extra.
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), WelcomeOfferActivity.class);
                        intent.putExtra("item", wo);
                        startActivity(intent);
                    }
                });
            } else if (type.equals("privilege")) {

                // This branch mirrors the welcome offer branch but shows a title, promotion period
                // and category instead of card details.
                final Privilege privilege = Privilege.make(wotItem);
                rootView = (ViewGroup) inflater.inflate(R.layout.slider_privilege, null);
                final PrivilegeViewHolder holder = new PrivilegeViewHolder();
                holder.bankLogo = (ImageView) rootView.findViewById(R.id.bank_logo);
                holder.impTag = (ImageView) rootView.findViewById(R.id.imp_tag);
                holder.applyNow = (Button) rootView.findViewById(R.id.apply_now);
                holder.title = (TextView) rootView.findViewById(R.id.title);
                holder.imageContainer = rootView.findViewById(R.id.image_container);
                holder.indexImage = (ImageView) rootView.findViewById(R.id.index_image);
                holder.imageProgress = (ProgressBar) rootView.findViewById(R.id.image_progress);
                holder.promotionPeriod = (TextView) rootView.findViewById(R.id.promotion_period);
                holder.categoryIcon = (HKcardIconView) rootView.findViewById(R.id.category_icon);
                holder.category = (TextView) rootView.findViewById(R.id.category);
                rootView.setTag(holder);

                ImageLoadingListener simpleImageLoadingListener = new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        holder.imageProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        holder.imageProgress.setVisibility(View.GONE);
                    }

                };


                holder.imageContainer.setMinimumHeight(container.getWidth() * 1 / 2);
                imageLoader.displayImage(privilege.getBankLogo(), holder.bankLogo, options);
                // The content image drives the progress bar through this branch's own listener.
                imageLoader.displayImage(privilege.getContentImg(), holder.indexImage, options, simpleImageLoadingListener);
                if (!privilege.getApplyImpUrl().equals("")) {
                    imageLoader.displayImage(privilege.getApplyImpUrl(), holder.impTag);
                }

                // Same rule as the welcome offer button: it is shown only for a non-empty apply
                // URL, and a blank label uses the default string.
                if (!privilege.getApplyUrl().equals("")) {
                    holder.applyNow.setText(privilege.getApplyText().trim().length() == 0 ? getActivity().getString(R.string.apply_now_default) : privilege.getApplyText());
                    holder.applyNow.setVisibility(View.VISIBLE);
                    holder.applyNow.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            ga.click("最新優惠", privilege.getBankName(), privilege.getTitle());
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("url", privilege.getApplyUrl());
                            getActivity().startActivity(intent);
                        }
                    });
                } else {
                    holder.applyNow.setVisibility(View.GONE);
                }
                holder.title.setText(privilege.getTitle());

                holder.promotionPeriod.setText(privilege.getExpiredDate());
                // The code is lower-cased first so mixed-case data matches the lowercase case
                // labels. For example, "Food" becomes "food" and gets "#ef8d00". A null code
                // throws NullPointerException, which ends in the empty slide.
                HashMap categoryIcon = getCategoryIcon(privilege.getCategoryCode().toLowerCase());
                holder.categoryIcon.setText((String) categoryIcon.get("icon"));
                // parseColor receives one of the fixed "#rrggbb" strings from getCategoryIcon, and
                // the default case also supplies "#000000".
                holder.categoryIcon.setTextColor(Color.parseColor((String) categoryIcon.get("color")));
                holder.category.setText(privilege.getCategory());

                // Tapping the slide opens PrivilegeActivity with the whole Privilege as the "item"
                // extra.
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), PrivilegeActivity.class);
                        intent.putExtra("item", privilege);
                        startActivity(intent);
                    }
                });


            } else if (type.equals("blog")) {
                // The blog slide has no apply button. It shows the author, time, comment count and
                // category, and a tap opens BlogActivity.
                final Blog blog = Blog.make(wotItem);
                rootView = (ViewGroup) inflater.inflate(R.layout.slider_blog, null);
                final BlogViewHolder holder = new BlogViewHolder();
                holder.avatar = (ImageView) rootView.findViewById(R.id.avatar);
                holder.blogTitle = (TextView) rootView.findViewById(R.id.blog_title);
                holder.blogTime = (TextView) rootView.findViewById(R.id.blog_time);
                holder.author = (TextView) rootView.findViewById(R.id.author);
                holder.imageContainer = rootView.findViewById(R.id.image_container);
                holder.indexImage = (ImageView) rootView.findViewById(R.id.index_image);
                holder.imageProgress = (ProgressBar) rootView.findViewById(R.id.image_progress);
                holder.commentCount = (TextView) rootView.findViewById(R.id.comment_count);
                holder.categoryIcon = (HKcardIconView) rootView.findViewById(R.id.category_icon);
                holder.category = (TextView) rootView.findViewById(R.id.category);
                rootView.setTag(holder);

                ImageLoadingListener simpleImageLoadingListener = new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        holder.imageProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        holder.imageProgress.setVisibility(View.GONE);
                    }

                };

                holder.imageContainer.setMinimumHeight(container.getWidth() * 1 / 2);
                // The avatar uses roundOptions, so it is drawn with rounded corners. Both blog
                // images pass through getImageUrl first.
                imageLoader.displayImage(getImageUrl(blog.getAuthorPhoto()), holder.avatar, roundOptions);
                imageLoader.displayImage(getImageUrl(blog.getIndexImage()), holder.indexImage, options, simpleImageLoadingListener);
                holder.blogTitle.setText(blog.getTitle());
                holder.blogTime.setText(blog.getBlogTime());
                holder.author.setText(blog.getAuthor());
                holder.commentCount.setText(blog.getCommentCount());
                // Unlike the privilege branch, the code is passed without lower-casing, so only
                // exact lowercase codes select a glyph, and any other value gets the default blank
                // icon and black colour.
                HashMap categoryIcon = getCategoryIcon(blog.getCategoryCode());
                holder.categoryIcon.setText((String) categoryIcon.get("icon"));
                holder.categoryIcon.setTextColor(Color.parseColor((String) categoryIcon.get("color")));
                holder.category.setText(blog.getCategory());

                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), BlogActivity.class);
                        intent.putExtra("item", blog);
                        startActivity(intent);
                    }
                });

            } else if (type.equals("image")) {
                // Image slides read their fields straight from the JSON rather than through a
                // model class. Every getString below throws if its key is missing, which sends the
                // whole slide to the empty layout.
                rootView = (ViewGroup) inflater.inflate(R.layout.slider_ad, null);
                String imagePath = wotItem.getString("image_path");
                // Declared final because the slide's click listener captures it.
                final String itemClick = wotItem.getString("itemClick");

                String bankLogo = wotItem.getString("banklogo");
                String topText = wotItem.getString("topText");
                final String buttonClick = wotItem.getString("buttonClick");
                String bottomText = wotItem.getString("bottomText");
                String buttonText = wotItem.getString("buttonText");
                String impTag = wotItem.getString("buttonImp");

                ImageView bankLogoView = (ImageView) rootView.findViewById(R.id.bank_logo);
                ImageView impTagView = (ImageView) rootView.findViewById(R.id.imp_tag);
                Button applyNowView = (Button) rootView.findViewById(R.id.apply_now);
                TextView titleView = (TextView) rootView.findViewById(R.id.title);
                View imageContainer = rootView.findViewById(R.id.image_container);
                ImageView photoView = (ImageView) rootView.findViewById(R.id.photo);
                // Declared final so the anonymous listener can reference it. There is no holder in
                // this branch.
                final ProgressBar imageProgress = (ProgressBar) rootView.findViewById(R.id.image_progress);
                TextView bottomTextView = (TextView) rootView.findViewById(R.id.bottom_text);

                ImageLoadingListener simpleImageLoadingListener = new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        imageProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imageProgress.setVisibility(View.GONE);
                    }

                };


                imageContainer.setMinimumHeight(container.getWidth() * 1 / 2);

                imageLoader.displayImage(bankLogo, bankLogoView, options);
                // Only the main photo goes through getImageUrl. The bank logo and tag URLs are
                // used exactly as stored.
                imageLoader.displayImage(getImageUrl(imagePath), photoView, options, simpleImageLoadingListener);
                titleView.setText(topText);
                // The tag image loads only when "buttonImp" is non-empty.
                if (!impTag.equals("")) {
                    imageLoader.displayImage(impTag, impTagView);
                }

                // The button appears only when "buttonClick" is non-empty, and a blank
                // "buttonText" falls back to the default label.
                if (!buttonClick.equals("")) {
                    applyNowView.setText(buttonText.trim().length() == 0 ? getActivity().getString(R.string.apply_now_default) : buttonText);
                    applyNowView.setVisibility(View.VISIBLE);
                    applyNowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("url", buttonClick);
                            getActivity().startActivity(intent);
                        }
                    });
                } else {
                    applyNowView.setVisibility(View.GONE);
                }
                bottomTextView.setText(bottomText);

                // Tapping anywhere else on the slide opens "itemClick" in WebViewActivity. No
                // emptiness check is applied to that URL.
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("url", itemClick);
                        getActivity().startActivity(intent);
                    }
                });
            } else if (type.equals("video")) {
                // Video slides show a thumbnail plus an optional button. Playback starts from the
                // thumbnail only, not from the whole slide.
                rootView = (ViewGroup) inflater.inflate(R.layout.slider_video, container, false);
                final String videoUrl = wotItem.getString("videoUrl");
                final String imageUrl = wotItem.getString("thumbnail");
                final String buttonClick = wotItem.getString("buttonClick");
                String bottomText = wotItem.getString("bottomText");
                String buttonText = wotItem.getString("buttonText");

                TextView bottomTextView = (TextView) rootView.findViewById(R.id.bottom_text);
                Button applyNowView = (Button) rootView.findViewById(R.id.apply_now);
                View imageContainer = rootView.findViewById(R.id.image_container);
                ImageView photoView = (ImageView) rootView.findViewById(R.id.photo);
                final ProgressBar imageProgress = (ProgressBar) rootView.findViewById(R.id.image_progress);

                ImageLoadingListener simpleImageLoadingListener = new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        imageProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imageProgress.setVisibility(View.GONE);
                    }

                };

                imageContainer.setMinimumHeight(container.getWidth() * 1 / 2);
                // The image container is made visible explicitly so the thumbnail can be seen.
                imageContainer.setVisibility(View.VISIBLE);
                imageLoader.displayImage(imageUrl, photoView, options, simpleImageLoadingListener);
                // Tapping the thumbnail starts VideoViewActivity with "videoUrl" as the "url"
                // extra.
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                        intent.putExtra("url", videoUrl);
                        startActivity(intent);
                    }
                });
                // Same button rule as the image slide: it is shown only when "buttonClick" is
                // non-empty.
                if (!buttonClick.equals("")) {
                    applyNowView.setText(buttonText.trim().length() == 0 ? getActivity().getString(R.string.apply_now_default) : buttonText);
                    applyNowView.setVisibility(View.VISIBLE);
                    applyNowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("url", buttonClick);
                            getActivity().startActivity(intent);
                        }
                    });
                } else {
                    applyNowView.setVisibility(View.GONE);
                }
                bottomTextView.setText(bottomText);
            } else {
                // Any unrecognised type falls back to the empty slide layout.
                rootView = (ViewGroup) inflater.inflate(R.layout.slider_empty, container, false);
            }

        } catch (Exception e) {
            // Only the exception text is logged. The empty layout then gives the caller a valid
            // view instead of null.
            HKC.log("wot exception", e.toString());
            rootView = (ViewGroup) inflater.inflate(R.layout.slider_empty, container, false);
        }
        return rootView;
    }

    /**
     * The view hierarchy is torn down here, so any web view held in the field is destroyed and the
     * reference dropped. A second call then finds null and does nothing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Holds the welcome offer slide's views and is stored as the root view's tag.
     */
    static class WoViewHolder {
        ImageView bankLogo, impTag;
        Button applyNow;
        TextView cardName;
        View imageContainer;
        ImageView indexImage;
        ProgressBar imageProgress;
        LinearLayout cardTypeContainer;
        TextView cardTypeLabel;
        TextView cardType;
        LinearLayout incomeContainer;
        TextView incomeLabel;
        TextView income;
        LinearLayout mileContainer;
        TextView mile;
    }

    /**
     * Holds the privilege slide's views and is stored as the root view's tag.
     */
    static class PrivilegeViewHolder {
        ImageView bankLogo, impTag;
        Button applyNow;
        TextView title;
        View imageContainer;
        ImageView indexImage;
        ProgressBar imageProgress;
        TextView promotionPeriod;
        HKcardIconView categoryIcon;
        TextView category;

    }

    /**
     * Holds the blog slide's views and is stored as the root view's tag.
     */
    static class BlogViewHolder {
        ImageView avatar;
        TextView blogTitle;
        TextView blogTime;
        TextView author;
        View imageContainer;
        ImageView indexImage;
        ProgressBar imageProgress;
        TextView commentCount;
        HKcardIconView categoryIcon;
        TextView category;

    }

    /**
     * Returns the path unchanged, so blog images and the image slide's photo load from the exact
     * string in the data.
     */
    public String getImageUrl(String path) {
        return path;
    }

    /**
     * Builds a new map on every call with exactly two keys, "icon" and "color". Callers cast both
     * values to String, and the colour is always a "#rrggbb" string that Color.parseColor accepts.
     * For example, "travel" gives color "#4ca0df".
     */
    public HashMap getCategoryIcon(String category) {
        HashMap<String, String> categoryIcon = new HashMap<String, String>();
        // A switch on a String compares with equals, so matching is case-sensitive. A null
        // argument throws NullPointerException before any case is tested.
        switch (category) {
            case "beauty":
                categoryIcon.put("icon", "\ue867");
                categoryIcon.put("color", "#e03100");
                break;
            case "mall2":
                categoryIcon.put("icon", "\ue821");
                categoryIcon.put("color", "#e03100");
                break;
            case "marking":
                categoryIcon.put("icon", "\ue879");
                categoryIcon.put("color", "#4057a2");
                break;
            case "clothes":
                categoryIcon.put("icon", "\ue873");
                categoryIcon.put("color", "#4ca0df");
                break;
            case "oil":
                categoryIcon.put("icon", "\ue819");
                categoryIcon.put("color", "#4057a2");
                break;
            case "entertainment":
                categoryIcon.put("icon", "\ue865");
                categoryIcon.put("color", "#745cf0");
                break;
            case "con":
                categoryIcon.put("icon", "\ue813");
                categoryIcon.put("color", "#745cf0");
                break;
            case "food":
                categoryIcon.put("icon", "\ue817");
                categoryIcon.put("color", "#ef8d00");
                break;
            case "electronic":
                categoryIcon.put("icon", "\ue815");
                categoryIcon.put("color", "#2aac9e");
                break;
            case "tax":
                categoryIcon.put("icon", "\ue883");
                categoryIcon.put("color", "#87c337");
                break;
            case "study":
                categoryIcon.put("icon", "\ue877");
                categoryIcon.put("color", "#777777");
                break;
            case "travel":
                categoryIcon.put("icon", "\ue823");
                categoryIcon.put("color", "#4ca0df");
                break;
            case "home":
                categoryIcon.put("icon", "\ue875");
                categoryIcon.put("color", "#2aac9e");
                break;
            case "discount":
                categoryIcon.put("icon", "\ue885");
                categoryIcon.put("color", "#ef8d00");
                break;
            case "loan":
                categoryIcon.put("icon", "\ue881");
                categoryIcon.put("color", "#ef8d00");
                break;
            case "other":
                categoryIcon.put("icon", "\ue811");
                categoryIcon.put("color", "#777777");
                break;
            // Unknown codes get a single space as the icon text and black as the colour, so
            // callers still receive both keys.
            default:
                categoryIcon.put("icon", " ");
                categoryIcon.put("color", "#000000");
        }

        return categoryIcon;
    }

}
