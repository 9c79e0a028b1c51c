/*
 * Shows banner images in a ViewPager that behaves as an endless loop over a short list. getCount
 * reports Short.MAX_VALUE pages, and each pager position is mapped back onto the banner list with
 * modulo, both when an image is loaded and when a click is reported. setBanners replaces the list,
 * and getItemPosition forces every page to be rebuilt. Click delivery depends on the listener
 * being set before pages are created.
 */
package com.selvolor.fragment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selvolor.R;
import com.selvolor.entity.Banner;

import java.util.ArrayList;
import java.util.List;

class BannerAdapter extends PagerAdapter implements View.OnClickListener {
    private List<Banner> banners = new ArrayList<>();
    private Context context;

    public BannerAdapter(Context context) {
        this.context = context;
    }

    public void setBanners(List<Banner> banners) {
        this.banners = banners;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.banner_item_layout, null);
        ViewGroup parent = (ViewGroup) convertView.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        // With no banners the page is still added to the container, just without an image, tag or
        // click handler.
        if (banners.size()>0) {
            ImageView image = (ImageView) convertView.findViewById(R.id.banner_item_iv);
            // the pager position wraps around the banner list
            int pos = position % banners.size();
            String icon = banners.get(pos).getIcon();
            Glide.with(context).load(icon).into(image);
            // The raw pager position is stored; onClick reduces it modulo the list size.
            convertView.setTag(position);
            // The listener is checked when the page is created, so pages built before
            // setOnPagerItemClickLitener get no click handler.
            if (onPagerItemClickLitener!=null) {
                convertView.setOnClickListener(this);
            }
        }
        // Index 0 inserts the page at the front of the container's children.
        container.addView(convertView, 0);
        return convertView;
    }

    @Override
    public void onClick(View view) {
        if (view!=null) {
            int position = (int) view.getTag();
            if (banners != null) {
                // Reduced the same way as in instantiateItem, so the callback receives an index
                // into the banner list.
                position = position % banners.size();
                onPagerItemClickLitener.onItemClick(view, position);
            }
        }
    }

    private OnPagerItemClickLitener onPagerItemClickLitener;
    public interface OnPagerItemClickLitener {
        void onItemClick(View view, int position);
    }
    public void setOnPagerItemClickLitener(OnPagerItemClickLitener onPagerItemClickLitener) {
        this.onPagerItemClickLitener = onPagerItemClickLitener;
    }

    @Override
    public int getCount() {
        // A large fixed count, 32767, gives the impression of unlimited swiping regardless of how
        // many banners exist.
        return Short.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Returning POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so
        // new banners appear.
        return POSITION_NONE;
    }
}
