/*
 * Hosts three online pages (search, genres and top chart) in a ViewPager whose tabs come from the
 * activity's shared TabLayout. The pager adapter creates the pages and stores the search and
 * genres pages in this fragment's fields, so search() and onResume() can bring up the search page
 * and onBackPressed() can ask the genres page to step back. When the genres page opens an item, it
 * reports the name through open(), which stores it in title1. Page scrolling, canceled() and the
 * back path then choose between two action bar states: that name with the drawer icon hidden, or
 * the default title with the icon shown.
 */
package com.privoria.justmusic.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privoria.justmusic.R;
import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.interfaces.OnAdapterClickListener;

public class OnlineMusicFragment extends BaseFragment {
	/**
	 * Name of the item open in the genres page; empty means nothing is open and the default title
	 * applies.
	 */
	private CharSequence title1="";
	private ViewPager viewPager;
	/**
	 * Tab titles by page index; the adapter reads only the first three because getCount returns 3.
	 */
	private String[] data;
	private SearchFragment searchFragment;
	private GenresFragment genresFragment;
	private OnAdapterClickListener listener;
	public OnlineMusicFragment() {
	}
	@SuppressLint("ValidFragment")
	public OnlineMusicFragment(OnAdapterClickListener listener){
		this.listener=listener;
	}
	public static OnlineMusicFragment newInstance(OnAdapterClickListener listener) {
		return new OnlineMusicFragment(listener);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across activity recreation, so the listener given to the constructor
		// and the stored page references survive.
		setRetainInstance(true);
	}
	/**
	 * Returns false when the genres page (index 1) consumed the back press and the title was
	 * reset, and true when the caller should handle back itself.
	 */
	public boolean onBackPressed() {
		if(viewPager!=null&&viewPager.getCurrentItem()==1&&genresFragment!=null){
			if(genresFragment.onBackPressed()){
				title1="";
				((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.online));
				MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
				return false;
			}
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.online_fragment, null);
		((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.online));
		data = new String[] {
				getString(R.string.global_search),
				getString(R.string.top_genres),
				getString(R.string.top_chart),
				getString(R.string.playlist),
				getString(R.string.recently),
				getString(R.string.downloaded) };
		MainActivity.tabLayout.setVisibility(View.VISIBLE);
		MainActivity.tabLayout.setTabMode(TabLayout.MODE_FIXED);
		
		
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		
		// With only three pages, a limit of five keeps every page alive once it is created.
		viewPager.setOffscreenPageLimit(5);
		
		 
		viewPager.setAdapter(new TabFragmentPagerAdapter(getChildFragmentManager(),listener));
		// Without a pending search query the genres page opens first, and the next line moves the
		// tab indicator to match.
		if(TextUtils.isEmpty(SearchFragment.query))viewPager.setCurrentItem(1);
		if(TextUtils.isEmpty(SearchFragment.query))MainActivity.tabLayout.setScrollPosition(1, 0, true);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// The opened genre name shows only while the scroll's left page is 1; a scroll
				// starting on any other page restores the default title and drawer icon.
				if(!TextUtils.isEmpty(title1)&&position==1){
					((MainActivity) getActivity()).getSupportActionBar().setTitle(title1);
					MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
				}else{
					((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.online));
					MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
				}
			}

			@Override
			public void onPageSelected(int position) {
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			
		});
		// Tabs are built from getPageTitle; the listener set next makes a tab tap move the pager
		// to that tab's position.
		MainActivity.tabLayout.setupWithViewPager(viewPager);
		MainActivity.tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				
				
			}
			
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				if(viewPager!=null)
				viewPager.setCurrentItem(tab.getPosition());
				
			}
			
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				
				
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A pending search query forces the search page; if it is already current, the page is
		// told it is visible again instead.
		if(!TextUtils.isEmpty(SearchFragment.query)){
			if(viewPager.getCurrentItem()!=0){
				viewPager.setCurrentItem(0);
			}else{
				if(searchFragment!=null)
					searchFragment.setUserVisibleHint(true);
			}
		}
	}
	
	public void search(){
		if(viewPager!=null&&viewPager.getCurrentItem()!=0){
			viewPager.setCurrentItem(0);
		}else{
			if(searchFragment!=null)
				searchFragment.setUserVisibleHint(true);
		}
	}
	public class TabFragmentPagerAdapter extends FragmentPagerAdapter implements GenresFragment.GenresListener {
		private final OnAdapterClickListener listener;
		public TabFragmentPagerAdapter(FragmentManager fm,OnAdapterClickListener listener) {
			super(fm);
			this.listener=listener;
		}

		@Override
		public Fragment getItem(int position) {
			// Position 1 and any value other than 0 or 2 give the genres page, and each call
			// replaces the stored reference.
			switch (position) {
			case 0:
				searchFragment= SearchFragment.newInstance(listener,true);
				return searchFragment;
			case 2:
				
				return TopChartFragment.newInstance(listener);
			default:
				genresFragment= GenresFragment.newInstance(this,listener);
				return genresFragment;
			}
		}

		/**
		 * With no body, the base class never removes a page fragment.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

		}

		@Override
		public CharSequence getPageTitle(int position) {
			return data[position];
		}

		@Override
		public int getCount() {
			return 3;
		}

		

		/**
		 * Remembers the name so that scrolling back onto page 1 shows it again.
		 */
		@Override
		public void open(int position, String name) {
			title1=name;
			((MainActivity) getActivity()).getSupportActionBar().setTitle(name);
			MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
		}

		@Override
		public void canceled() {
			// The activity check guards the title update when no activity is attached.
			title1="";
			if(getActivity()!=null)
			((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.online));
			MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
		}
	}
}
