/*
 * Hosts the local music library as a five-tab ViewPager (search, songs, artists, albums, folders)
 * and shows a progress dialog plus an empty-library message until the MusicSearch scan reports
 * success. onCreateView registers as the scan listener; if no sound files are known and the scan
 * has not finished it hides the pager and tabs, otherwise initViewPager builds the pager at once,
 * and onSuccess builds it later. The inner adapter records each tab fragment it creates in outer
 * fields and, through open, stores per-tab drill-down titles that the scroll listener and
 * onBackPressed use for the action bar title and drawer indicator. Static artist and album values
 * on ArtistAlbumFolderFragment make the pager jump to the matching tab.
 */
package com.privoria.justmusic.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privoria.justmusic.R;
import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.interfaces.OnAdapterClickListener;
import com.privoria.justmusic.mediaplayer.MusicPlayerHelper;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.utils.MusicSearch;

public class MyMusicFragment extends Fragment implements MusicSearch.OnSearchListener{
	private ViewPager viewPager;
	private SongsFragment soundFragment;
	private ArtistAlbumFolderFragment artist;
	private ArtistAlbumFolderFragment album;
	private ArtistAlbumFolderFragment folder;
	private TextView noSongs;
	private ProgressDialog pd;
	private SearchFragment searchFragment;
	/**
	 * title1, title2 and title3 belong to tabs 2, 3 and 4; each is non-empty while that tab shows
	 * an opened item, and onBackPressed clears it to an empty string.
	 */
	private CharSequence title1;
	private CharSequence title2;
	private CharSequence title3;
	private OnAdapterClickListener listener;
	
	public static MyMusicFragment newInstance(OnAdapterClickListener listener){
	    return new MyMusicFragment(listener);
	}
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    // Keeps this instance and its fields across configuration changes while its views are
	    // rebuilt.
	    setRetainInstance(true);
	}
	public MyMusicFragment() {
	}
	@SuppressLint("ValidFragment")
	public MyMusicFragment(OnAdapterClickListener listener) {
		this.listener=listener;
	}

	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser&&viewPager!=null) {
			// A pending artist either refreshes the artist tab if it is already current or
			// switches to tab 2; the album check runs afterwards, so when both are set tab 3 ends
			// up selected.
			if (!TextUtils.isEmpty(ArtistAlbumFolderFragment.artist)) {
				if (viewPager.getCurrentItem() == 2 && artist != null) {
					artist.setUserVisibleHint(true);
				} else {
					viewPager.setCurrentItem(2);
					MainActivity.tabLayout.setScrollPosition(2, 0f, true);
				}
			}
			if (!TextUtils.isEmpty(ArtistAlbumFolderFragment.album)) {

				if (viewPager.getCurrentItem() == 3 && album != null) {
					album.setUserVisibleHint(true);
				} else {
					viewPager.setCurrentItem(3);
					MainActivity.tabLayout.setScrollPosition(3,0f,true);
				}
			}
		}
	}



	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.online_fragment, null);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.my_music));
        viewPager = (ViewPager) view.findViewById(R.id.pager);
		// With five pages, a limit of 5 keeps every other page alive instead of recreating it on
		// swipe.
		viewPager.setOffscreenPageLimit(5);
		noSongs=(TextView)view.findViewById(R.id.noSongs);
		MusicSearch.setListener(this);
		// The empty-library message and dialog appear only when no files are known and the scan is
		// still running; otherwise the pager is built straight away.
		if(MusicPlayerHelper.getSoundFiles().size()==0 && !MusicSearch.isFinished()){
			noSongs.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.GONE);
			MainActivity.tabLayout.setVisibility(View.GONE);
			if(SharedHelper.getSharedPreferences().getTheme()==1)
				pd = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
			else
				pd = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_DARK);
	        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        pd.setIndeterminate(true);
	        pd.setProgressNumberFormat(null);
	        pd.setProgressPercentFormat(null);
	        pd.setMessage(getString(R.string.loadingFromSD));
	        pd.show();
	        String str=getString(R.string.myMusicEmpty);
	        SpannableString content=new SpannableString(str+"\n"+getString(R.string.myMusicEmpty1));
	        StyleSpan boldSpan=new StyleSpan(Typeface.BOLD);
	        // The span covers 0 to str.length(), so only the first message is bold and the line
	        // after the newline stays normal.
	        content.setSpan(boldSpan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        noSongs.setText(content);
		}else{
			initViewPager();
		}
		// Same tab jump as in setUserVisibleHint, applied when the view is first created.
		if (!TextUtils.isEmpty(ArtistAlbumFolderFragment.artist)) {
			if (viewPager.getCurrentItem() == 2 && artist != null) {
				artist.setUserVisibleHint(true);
			} else {
				viewPager.setCurrentItem(2);
				MainActivity.tabLayout.setScrollPosition(2, 0f, true);
			}
		}
		if (!TextUtils.isEmpty(ArtistAlbumFolderFragment.album)) {
			if (viewPager.getCurrentItem() == 3 && album != null) {
				album.setUserVisibleHint(true);
			} else {
				viewPager.setCurrentItem(3);
				MainActivity.tabLayout.setScrollPosition(3,0f,true);
			}
		}
		return view;
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A scan still running shows a new dialog when the view is created again.
		if(pd!=null)
			pd.dismiss();
	}

	public void initViewPager() {
		// onSuccess can call this before the view exists or after it is gone, so it does nothing
		// without both views.
		if(viewPager!=null&&noSongs!=null){
			noSongs.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);
			MainActivity.tabLayout.setVisibility(View.VISIBLE);
			// Screens smaller than the large size class get scrollable tabs so five titles fit.
			int size = getResources().getConfiguration().screenLayout &
					Configuration.SCREENLAYOUT_SIZE_MASK;
			if (size < Configuration.SCREENLAYOUT_SIZE_LARGE) {
				MainActivity.tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
			}
	        viewPager.setAdapter(new TabFragmentPagerAdapter(getChildFragmentManager(),listener));
	        viewPager.setOffscreenPageLimit(5);
	        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {}
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
						// Picks the action bar title from the page being scrolled: a stored
						// drill-down title for tabs 2 to 4 hides the drawer indicator, and
						// otherwise the default title with the indicator returns.
						if(!TextUtils.isEmpty(title1)&& position == 2) {
							((MainActivity)getActivity()).getSupportActionBar().setTitle(title1);
							MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
						}else if(!TextUtils.isEmpty(title2)&& position == 3) {
							((MainActivity)getActivity()).getSupportActionBar().setTitle(title2);
							MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
						}else if(!TextUtils.isEmpty(title3)&& position == 4) {
							((MainActivity)getActivity()).getSupportActionBar().setTitle(title3);
							MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
						}else{
							((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.my_music));
							MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
						}
					}
	        	@Override
	        	public void onPageScrollStateChanged(int state) {}
	       	});
	    	// The tab strip is attached to the pager and set to the songs tab only when
	    	// MainActivity.position is 1.
	    	if(MainActivity.position==1) {
				viewPager.setCurrentItem(1);
				MainActivity.tabLayout.setupWithViewPager(viewPager);
				MainActivity.tabLayout.setScrollPosition(1,0f,true);
			}
		}
	}
	public class TabFragmentPagerAdapter extends FragmentPagerAdapter implements ArtistAlbumFolderFragment.ArtistAlbumListener{
		private final OnAdapterClickListener listener;
	    public TabFragmentPagerAdapter(FragmentManager fm,OnAdapterClickListener listener) {
			super(fm);
			this.listener = listener;
		}
	    @Override
	    public Fragment getItem(int position) {
	    	// Position 1, and any position without its own case, gives the songs tab; each created
	    	// fragment is also saved in an outer field for later calls.
	    	switch (position) {
			case 0:
				searchFragment=SearchFragment.newInstance(listener,false);
				return searchFragment;
			case 2:
				artist=ArtistAlbumFolderFragment.newInstance(0,listener,this);
				return artist;
			case 3:
				album=ArtistAlbumFolderFragment.newInstance(1,listener,this);
				return album;
			case 4:
				folder=ArtistAlbumFolderFragment.newInstance(2,listener,this);
				return folder;
			default:
				soundFragment=SongsFragment.newInstance(listener);
				return soundFragment;
			}
	    }
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {}
	    @Override
		public CharSequence getPageTitle(int position) {
	    	String title;
	    	switch (position) {
				case 0:
					title=getString(R.string.global_search);
					break;				
				case 2:
					title=getString(R.string.artists);
					break;				
				case 3:
					title=getString(R.string.albums);
					break;
				case 4:
					title=getString(R.string.folders);
					break;
			default:	
				title=getString(R.string.songs);
				break;
			}
			return title;
		}
	    @Override
	    public int getCount() {
	      // Positions 0 to 4 line up with the cases in getItem and getPageTitle.
	      return 5;
	    }
	    @Override
	    public void open(String title, int type) {
	    	// Types 0, 1 and 2 are the same values getItem passes when creating the artist, album
	    	// and folder tabs, so each title lands in that tab's field; other types only change
	    	// the action bar.
	    	switch (type) {
			case 0:
		    	 title1=title;
				break;
			case 1:
		    	 title2=title;
				break;
			case 2:
		    	 title3=title;
				break;
			default:
				break;
			}
			((MainActivity)getActivity()).getSupportActionBar().setTitle(title);
			MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
		}
		@Override
		public void hided() {
			// Forwarded to every created tab except search; tabs not yet created are skipped by
			// the null checks.
			if(artist!=null)
				artist.hided();
			if(album!=null)
				album.hided();
			if(folder!=null)
				folder.hided();
			if(soundFragment!=null)
				soundFragment.hided();
		}
	}

	@Override
	public void onSuccess() {
		if(getActivity()!=null){
			// The scan may report from a background thread, so the dialog and pager work is posted
			// to the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(pd!=null)
					pd.dismiss();
					initViewPager();
				}
			});
		}
	}

	public void search() {
		// Switches to the search tab, or re-signals it as visible when it is already current so it
		// can react again.
		if(viewPager!=null&&viewPager.getCurrentItem()!=0){
			viewPager.setCurrentItem(0);
		}else{
			if(searchFragment!=null)
			searchFragment.setUserVisibleHint(true);
		}
	}
	/**
	 * Returns false when it closed an opened item on the current tab, true when there was nothing
	 * to close. For example, on tab 3 with title2 set, album.onBackPressed runs, title2 becomes
	 * empty, the default title returns and false is given back.
	 */
	public boolean onBackPressed() {
		boolean isOnBacckPressed=true;
		if(viewPager.getCurrentItem()==2&&!TextUtils.isEmpty(title1)){
			artist.onBackPressed();
			title1="";
			((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.my_music));
			MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
			isOnBacckPressed=false;
		} else if(viewPager.getCurrentItem()==3&&!TextUtils.isEmpty(title2)){
			album.onBackPressed();
			title2="";
			((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.my_music));
			MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
			isOnBacckPressed=false;
		}else if(viewPager.getCurrentItem()==4&&!TextUtils.isEmpty(title3)){
			folder.onBackPressed();
			title3="";
			((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.my_music));
			MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
			isOnBacckPressed=false;
		}
		return isOnBacckPressed;
	}
	public void songUpdated() {
		// Any exception, such as a tab field that is still null, ends the block, so fragments
		// after the failing call are not updated.
		try{
		soundFragment.songUpdated();
		artist.songUpdated();
		album.songUpdated();
		folder.songUpdated();
		}catch(Exception e){}
	}
}
