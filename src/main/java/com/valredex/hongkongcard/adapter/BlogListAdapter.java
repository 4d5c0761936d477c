/*
 * Binds blog entries into rows built from the slider_blog layout. The rows are keyed by article
 * id, in first-added order, through the itemList and mKeys shared with HKCListAdapter. addItem and
 * setItem decide which blogs are listed, and getItem resolves a position through mKeys. getView
 * fills a new or recycled row: the author avatar loads rounded, the index image loads with the
 * base options and a listener that toggles its progress bar, and the category icon and colour come
 * from WotFragment's table.
 */
package com.valredex.hongkongcard.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.fragment.WotFragment;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Blog;
import com.valredex.hongkongcard.view.HKcardIconView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;

/**
 * Adapter for blog rows, keyed by article id. A row shows what the home slider's blog slide shows,
 * from the same layout.
 */
public class BlogListAdapter extends HKCListAdapter {
    /**
     * Keeps the row's views on the row's tag, so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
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
    private DisplayImageOptions roundOptions;
    // Only its category-icon table is used.
    private WotFragment iconTable = new WotFragment();

    public BlogListAdapter(Context context) {
        super(context);
        // Author avatars, rounded as on the blog slide.
        roundOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(HKC.dp2px(25)))
                .build();
    }

    /**
     * Adds a blog only if its article id is new, so the first one kept stays in its place.
     */
    @Override
    public void addItem(Object item) {
        Blog blog = (Blog) item;
        if (!itemList.containsKey(blog.getArticleId())) {
            itemList.put(blog.getArticleId(), blog);
            mKeys.add(blog.getArticleId());
        }
    }

    /**
     * Replaces a blog only if its article id is already listed, e.g. with the comment count a
     * reply raised.
     */
    @Override
    public void setItem(Object item) {
        Blog blog = (Blog) item;
        if (itemList.containsKey(blog.getArticleId())) {
            itemList.put(blog.getArticleId(), blog);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions follow mKeys, so position 0 is the first blog added since the last clear.
        final Blog blog = (Blog) getItem(position);

        final ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.slider_blog, null);

            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.blogTitle = (TextView) convertView.findViewById(R.id.blog_title);
            holder.blogTime = (TextView) convertView.findViewById(R.id.blog_time);
            holder.author = (TextView) convertView.findViewById(R.id.author);
            holder.imageContainer = convertView.findViewById(R.id.image_container);
            holder.indexImage = (ImageView) convertView.findViewById(R.id.index_image);
            holder.imageProgress = (ProgressBar) convertView.findViewById(R.id.image_progress);
            holder.commentCount = (TextView) convertView.findViewById(R.id.comment_count);
            holder.categoryIcon = (HKcardIconView) convertView.findViewById(R.id.category_icon);
            holder.category = (TextView) convertView.findViewById(R.id.category);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The listener captures this row's holder, so the progress bar it toggles belongs to the
        // row the image was requested for.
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

        // Sets the image area's minimum height to half the list's width, using integer division: a
        // 721 px wide list gives 360 px. The space is held before the image arrives, and a width
        // of 0 before layout sets no minimum.
        holder.imageContainer.setMinimumHeight(parent.getWidth() * 1 / 2);

        // Both option sets reset the view before loading, so a recycled row loses its old pictures
        // before the new ones load.
        imageLoader.displayImage(blog.getAuthorPhoto(), holder.avatar, roundOptions);
        imageLoader.displayImage(blog.getIndexImage(), holder.indexImage, options, listener);
        holder.blogTitle.setText(blog.getTitle());
        holder.blogTime.setText(blog.getBlogTime());
        holder.author.setText(blog.getAuthor());
        holder.commentCount.setText(blog.getCommentCount());
        // The table's entry must hold string values under "icon" and "color". Color.parseColor
        // throws IllegalArgumentException on a colour string it cannot parse, which would fail the
        // whole row.
        HashMap categoryIcon = iconTable.getCategoryIcon(blog.getCategoryCode());
        holder.categoryIcon.setText((String) categoryIcon.get("icon"));
        holder.categoryIcon.setTextColor(Color.parseColor((String) categoryIcon.get("color")));
        holder.category.setText(blog.getCategory());

        return convertView;
    }
}
