/*
 * Shows a swipeable full-screen gallery of images whose URLs or paths come from the launching
 * intent, opening at a given index, with the intent's name as the title. init reads the extras
 * "path", "idx" and "name" and hands them to setImage. setImage builds a pager adapter that
 * creates one zoomable PhotoView per page, loaded through Glide. A "current/total" counter under
 * the pager follows scrolling, and the back button closes the activity.
 */
package com.fenmero.picture;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.library.photoview.PhotoView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class PictureActivity extends BaseCompatActivity implements View.OnClickListener{

    ViewPager viewPager;
    ImageView top_back;
    TextView top_title;
    TextView bottom_tv;
    CirclePageIndicator indicator;

    /**
     * Set to true after the pager's first update pass, so the jump to the starting page happens
     * once and later updates leave the user's page alone.
     */
    boolean isFirst = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);

        // Fields inherited from BaseCompatActivity, set again in onResume; ctx is the context the
        // page adapter uses to create views and load images.
        activity = this;
        ctx = this;

        //Initial Components
        init();

    }

    @Override
    protected void onResume() {
        super.onResume();

        activity = this;
        ctx = this;
    }

    public void init(){

        top_back = (ImageView)findViewById(R.id.top_back);
        top_title = (TextView)findViewById(R.id.top_title);
        bottom_tv = (TextView)findViewById(R.id.bottom_tv);
        //Event Listener
        top_back.setOnClickListener(this);

        viewPager = (ViewPager)findViewById(R.id.pager);
        indicator = (CirclePageIndicator)findViewById(R.id.indicator);

        // Without extras no adapter is set, leaving the pager empty and the counter untouched. A
        // missing "idx" reads as 0 and a missing "name" as an empty title.
        if(getIntent() != null && getIntent().getExtras() != null)
        {
            ArrayList<String> al_photo = getIntent().getExtras().getStringArrayList("path");
            int idx = getIntent().getExtras().getInt("idx");
            String title = getIntent().getExtras().getString("name", "");
            top_title.setText(title);
            setImage(idx, al_photo);
        }

    }

    /*
     * Fills the pager with the given photos and shows the one at index first
     */
    public void setImage(final int index, final ArrayList<String> al_photo){

        PagerAdapter adapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return al_photo.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page gets its own new view, added to the container and returned as the page
                // key; isViewFromObject matches by identity and destroyItem removes that same
                // view.
                PhotoView photoView = new PhotoView(ctx);
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String url = al_photo.get(position);

                Glide.with(ctx)
                        .load(url)
                        .into(photoView);
                container.addView(photoView);

                return photoView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                container.removeView((View) object);
            }

            @Override
            public void finishUpdate(View container) {
                super.finishUpdate(container);
                // The starting page is applied here, after the adapter's first update, rather than
                // right after setAdapter.
                if (isFirst == false) {
                    viewPager.setCurrentItem(index);
                    isFirst = true;
                }
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };

        viewPager.setAdapter(adapter);
        // The counter is one-based, e.g. idx 2 with five photos shows "3/5".
        bottom_tv.setText((index+1)+"/"+al_photo.size());

        // Page events reach this listener through the indicator, which is bound to the pager
        // below. onPageScrolled reports the first page visible while scrolling, so the counter
        // changes during a swipe.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                bottom_tv.setText((i + 1) + "/" + al_photo.size());
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        indicator.setViewPager(viewPager);
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()){

            case R.id.top_back:
            finish();
                break;

        }
    }


}
