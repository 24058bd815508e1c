/*
 * Shows a swipeable pager of images whose addresses arrive in the "imageBig" string-list extra,
 * opening on the page given by the "position" extra. Each page is a new ImageView built when the
 * pager asks for it and filled by the shared ImageLoader. Pages the pager drops are removed from
 * the container again.
 */
package com.prinedex.opendoor;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prinedex.opendoor.base.BaseActivity;

import java.util.ArrayList;

/**
 * 报修图片大图浏览, 从点击的那张开始
 */
public class ImagePagerActivity extends BaseActivity {

    private ArrayList<String> imageBig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        imageBig = getIntent().getStringArrayListExtra("imageBig");
        ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // A missing extra leaves the list null, which gives an empty pager instead of a
                // crash.
                return imageBig == null ? 0 : imageBig.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so comparing identity
                // is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(ImagePagerActivity.this);
                ImageLoader.getInstance().displayImage(imageBig.get(position), imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Runs after setAdapter so the pager already has its pages; without the extra it opens on
        // the first image.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }
}
