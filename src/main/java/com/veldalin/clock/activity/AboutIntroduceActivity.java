/*
 * Shows a swipeable three-page introduction on top of the about-introduce layout, with a close
 * button that ends the activity. onCreate calls setupViews, which inflates the three guide layouts
 * into a list, hides the enter button on the third page and the indicator group, installs the
 * layout, and hands the pages to a GuideAdapter on the ViewPager.
 */
package com.veldalin.clock.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.veldalin.clock.splash.GuideAdapter;

import java.util.ArrayList;

public class AboutIntroduceActivity extends Base_MainActivity implements OnClickListener{
	private ViewGroup contentView;
	private ViewGroup indicatorGroup;
	private ViewPager pager;
    private ArrayList pages;
	public void setupViews() {
		LayoutInflater inflater = getLayoutInflater();
		pages = new ArrayList();
        pages.add(inflater.inflate(R.layout.guide01, null));
        pages.add(inflater.inflate(R.layout.guide02, null));
        View view = inflater.inflate(R.layout.guide03, null);
        // The third guide page is shared with the splash flow; its enter button is hidden here
        // because this screen leaves through the close button instead.
        view.findViewById(R.id.enter).setVisibility(View.GONE);
        pages.add(view);
        
        contentView = (ViewGroup) inflater.inflate(R.layout.introduce_about, null);
        indicatorGroup = (ViewGroup) contentView.findViewById(R.id.viewGroup);
		pager = (ViewPager) contentView.findViewById(R.id.guidePages);
		indicatorGroup.setVisibility(View.GONE);
		// The close button is looked up on the activity's window, so this setContentView has to
		// run first or findViewById returns null.
		setContentView(contentView);
		
		((Button)findViewById(R.id.close)).setOnClickListener(this);
		
        pager.setAdapter(new GuideAdapter(this, pages));
        pager.setOnPageChangeListener(new PageChangeListener());
	}
	
	/**
	 * Receives swipe events from the pager; each callback is empty, so page changes only move the
	 * pager.
	 */
	class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
		     
		}
		
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.close:
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}
	
}
