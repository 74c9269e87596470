/*
 * Shows a list of music genres and, when one is picked, fetches that genre's songs over the
 * network and swaps the genre list for a song list. open checks connectivity, stores the position,
 * starts a RequestTask through loadData and shows a cancellable progress dialog. The task's
 * callbacks hop to the UI thread, shuffle the result and call initList, or on failure or an empty
 * result restore the genre list and notify the GenresListener. The adapter field doubles as mode
 * state: non-null means songs are shown, null means genres are shown. Download and player
 * callbacks refresh the list only while adapter is set.
 */
package com.privoria.justmusic.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.R;
import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.adapters.GenresAdapter;
import com.privoria.justmusic.adapters.RecyclerViewAdapter;
import com.privoria.justmusic.api.RequestTask;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.downloader.DownloaderListener;
import com.privoria.justmusic.interfaces.MusicPlayerListener;
import com.privoria.justmusic.interfaces.OnAdapterClickListener;
import com.privoria.justmusic.interfaces.OnAdapterLongClickListener;
import com.privoria.justmusic.sharedpreferences.SharedHelper;

import java.util.Collections;
import java.util.List;
import java.util.Random;

public class GenresFragment extends BaseFragment implements DownloaderListener,MusicPlayerListener,GenresAdapter.GenresListener,DialogInterface.OnCancelListener,OnAdapterLongClickListener{

	private ProgressDialog pd;
	private List<Sound> songs;
	private RequestTask task;
	private View view;
	private RecyclerView mRecyclerView;
	/**
	 * Index of the opened genre, -1 until open runs; loadData hands it to the task through
	 * setGenre.
	 */
	private int position=-1;
	private GenresListener listener;
	private OnAdapterClickListener adapterClickListener;
	private RecyclerViewAdapter adapter=null;
	/**
	 * Set by onCancel and reset by loadData; initList checks it so a result that arrives after the
	 * user cancelled does not replace the list.
	 */
	private boolean canceled=false;
	public GenresFragment() {
	}

    @SuppressLint("ValidFragment")
    public GenresFragment(GenresListener listener,OnAdapterClickListener adapterClickListener) {
		this.listener=listener;
		this.adapterClickListener=adapterClickListener;
	}

	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// adapter is only assigned in initList, after onCreateView has set mRecyclerView, so a
		// non-null adapter implies the view exists.
		if(isVisibleToUser&& adapter!=null){
			RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
			adapter.notifyDataSetChanged();
			mRecyclerView.setLayoutManager(manager);
			// The visible tab takes over player callbacks, so track and state changes refresh this
			// list rather than another one.
			JustMusicApplication.getSevice().setMusicPlayerListener(this);
		}
	}

	
	@Override
	public void open(int position,String genre) {
		if (internetEnabled()){
			// Must be stored before loadData, which passes it to the task.
			this.position=position;
			loadData();
			try{
				pd.show();
			}catch(Exception e){}
	        // The listener is told about the genre only after the request has started and the
	        // dialog is up.
	        listener.open(position, genre);
		}else
			Toast.makeText(getActivity(), R.string.check_inet, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs when the user dismisses the progress dialog, which is registered as its cancel
		// listener in onCreateView.
		task.cancel();
		listener.canceled();
		canceled=true;
	}

	@Override
	public void clearAll() {
		 adapter.clearAll();	
	}
	@Override
	public void deleted() {}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public static GenresFragment newInstance(GenresListener listener,OnAdapterClickListener adapterClickListener) {
		return new GenresFragment(listener,adapterClickListener);
	}

	/**
	 * Returns true when the song list was replaced by a fresh genre list, false when genres were
	 * already showing so the caller can handle back itself; the error paths in loadData also call
	 * it to leave song mode.
	 */
	public boolean onBackPressed() {
		boolean handled=false;
		if(adapter!=null){			
			mRecyclerView.setAdapter(new GenresAdapter(this));
			adapter=null;
			handled=true;
		}
		return handled;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view=inflater.inflate(R.layout.genres_list_layout, null);
		
		mRecyclerView=(RecyclerView) view.findViewById(R.id.listView);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		LinearLayoutManager  mLayoutManager= new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);
		
		mRecyclerView.setAdapter(new GenresAdapter(this));
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        // Durations are in milliseconds: rows fade in over 2000 and out over 1000.
        animator.setAddDuration(2000);
        animator.setRemoveDuration(1000);
        // Theme value 1 picks the light dialog; any other value picks the dark one.
        if(SharedHelper.getSharedPreferences().getTheme() == 1)
			pd = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
		else
			pd = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_DARK);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // An indeterminate horizontal bar, with null formats hiding the numeric and percent
        // labels.
        pd.setIndeterminate(true);
        pd.setProgressNumberFormat(null);
        pd.setProgressPercentFormat(null);
        pd.setOnCancelListener(this);
        pd.setMessage(getString(R.string.loading));
		return view;
	}
	
	private boolean internetEnabled(){		
		ConnectivityManager cm = (ConnectivityManager)getActivity().
		getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null and the method returns false.
		if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()){
			return true;
		}
		return false;
	}
	private void loadData() {
		canceled=false;
		// The task's callbacks may arrive off the UI thread, so both post their work with
		// runOnUiThread and do nothing once the fragment is detached.
		task=new RequestTask(getActivity(),RequestTask.Types.GENRE,new RequestTask.OnTaskListener() {
				// Shared by both callbacks; the snackbar field lets its own action button dismiss
				// it.
				public Snackbar snackbar;
				private ActionBar actionBar;
			@Override
			public void onError() {
				if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								snackbar= Snackbar.make(view, R.string.error, Snackbar.LENGTH_LONG).setAction(R.string.snackbar_action, new View.OnClickListener() {
				          		    @Override
				          		    public void onClick(View v) {
				          		    	snackbar.dismiss();
				          		    }
								});
								// Restores the top-level state: title, drawer indicator, listener
								// notice and genre list, before showing the error.
								actionBar = ((MainActivity) getActivity()).getSupportActionBar();
								if (actionBar != null) {
									actionBar.setTitle(getString(R.string.online));
								}
								MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
								listener.canceled();
								onBackPressed();
								snackbar.show();
								pd.dismiss();
							} catch (NullPointerException e) {
								return;
							}
						}
					});
		        }
			}
			
			@Override
			public void onSuccess(final List<Sound> sounds) {
				if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable() {
						@Override
			          	public void run() {
							songs=sounds;			          		
							// Shuffles the list from the task in place with a time-based seed, so
							// each load shows a different order.
							long seed = System.nanoTime();
					        Collections.shuffle(songs, new Random(seed));
							// An empty result is handled exactly like onError, except that the
							// dialog is dismissed in the try below.
							if(songs.size()>0){
								initList();
							}else {
								snackbar= Snackbar.make(view, R.string.error, Snackbar.LENGTH_LONG).setAction(R.string.snackbar_action, new View.OnClickListener() {
					          		    @Override
					          		    public void onClick(View v) {
					          		    	snackbar.dismiss();
					          		    }
									});
									actionBar = ((MainActivity) getActivity()).getSupportActionBar();
									if (actionBar != null) {
										actionBar.setTitle(getString(R.string.online));
									}
									MainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
									listener.canceled();
									onBackPressed();
									snackbar.show();
							}
			          		// Runs on both branches so the dialog closes whether songs were found
			          		// or not.
			          		try{
								pd.dismiss();
							}catch(Exception e){}
			          	}
			        });
		        }
			}
		});
		task.setGenre(position);
		task.execute();
	}

	private void initList() {
		if(!canceled){
			// Assigning adapter switches the fragment into song mode, which onBackPressed and the
			// refresh callbacks test.
			adapter=new RecyclerViewAdapter(getActivity(),songs,this,0,adapterClickListener,this);
			mRecyclerView.setAdapter(adapter);
			// The multi-selection hint is shown only while the preference flag is true.
			if(null!=SharedHelper.getSharedPreferences()&&SharedHelper.getSharedPreferences().isMultiSelectHintShowedFisrtTime()){
				if(getActivity()!=null)
				((MainActivity)getActivity()).showMultiSelectionHint();
			}
		}
	}

	@Override
	public void onError(String name) {
		// With an empty name the toast is always shown; with a name it is shown only while a song
		// list is displayed, after that list is refreshed.
		if(TextUtils.isEmpty(name))
			Toast.makeText(getActivity(), "\""+name+"\" "+getActivity().getString(R.string.status)+" "+getActivity().getString(R.string.loadingError), Toast.LENGTH_LONG).show();
		else{
			if(adapter!=null){
				RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
				adapter.notifyDataSetChanged();
				mRecyclerView.setLayoutManager(manager);
				Toast.makeText(getActivity(), "\""+name+"\" "+getActivity().getString(R.string.status)+" "+getActivity().getString(R.string.loadingError), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onSuccess(Sound sound) {
		// Finds the first song whose id matches the finished download, marks it loaded and
		// refreshes the rows; the loop stops at that match.
		for (Sound song : songs) {
			if(song.getIdSound()==sound.getIdSound()){
				if(adapter!=null){
					RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
					song.setIsLoaded(true);
					adapter.notifyDataSetChanged();
					mRecyclerView.setLayoutManager(manager);
				}
				break;
			}
		}
	}

	@Override
    public void onResume() {
        super.onResume();
		// Only the tab the user can see re-registers for player callbacks and refreshes.
		if (getUserVisibleHint()) {
			if (JustMusicApplication.getSevice() != null)
				JustMusicApplication.getSevice().setMusicPlayerListener(this);
			if (adapter != null && mRecyclerView != null) {
				RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                adapter.notifyDataSetChanged();
                mRecyclerView.setLayoutManager(manager);
			}
		}
    }

	@Override
	public void onTrackChanged() {
		if(getActivity()!=null) {
			// Player callbacks may come from another thread, so the refresh is posted to the UI
			// thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(adapter != null && mRecyclerView != null) {
						RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
						adapter.notifyDataSetChanged();
						mRecyclerView.setLayoutManager(manager);
					}
				}
			});
		}
	}

	@Override
	public void onStateChanged() {
		if(getActivity()!=null) {
			// Same UI-thread refresh as onTrackChanged, for play or pause state changes.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(adapter != null && mRecyclerView != null) {
						RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
						adapter.notifyDataSetChanged();
						mRecyclerView.setLayoutManager(manager);
					}
				}
			});
		}
	}

	@Override
	public void prepare() {}
	
	/**
	 * open is called after the request starts. canceled is called when the user cancels the
	 * loading dialog, or when loading fails or finds no songs.
	 */
	public interface GenresListener{
		public void open(int position,String genre);
		public void canceled();
	}
}
