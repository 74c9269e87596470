/*
 * Shows a shuffled list of popular songs in a RecyclerView, loaded over the network when the tab
 * becomes visible with an empty list or when the user swipes to refresh. onRefresh shows a
 * cancellable progress dialog, checks connectivity and starts a RequestTask. The task's callbacks
 * post to the UI thread, replace songs, shuffle it and rebuild the adapter through initList.
 * Download successes and player track or state changes redraw the list. onCreateView must run
 * before onRefresh, because it creates the dialog and the swipe layout that onRefresh uses.
 */
package com.privoria.justmusic.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.LayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.R;
import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.adapters.RecyclerViewAdapter;
import com.privoria.justmusic.api.RequestTask;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.downloader.DownloaderListener;
import com.privoria.justmusic.interfaces.MusicPlayerListener;
import com.privoria.justmusic.interfaces.OnAdapterClickListener;
import com.privoria.justmusic.interfaces.OnAdapterLongClickListener;
import com.privoria.justmusic.sharedpreferences.SharedHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class TopChartFragment extends BaseFragment implements
		DownloaderListener, MusicPlayerListener,
		SwipeRefreshLayout.OnRefreshListener,
		DialogInterface.OnCancelListener,
		OnAdapterLongClickListener {

	private RecyclerView mRecyclerView;
	private RecyclerViewAdapter adapter;
	private SwipeRefreshLayout swipeRefreshLayout;
	private ProgressDialog pd;
    /**
     * Holds the current chart and is replaced whole by each successful load; while it is empty,
     * becoming visible starts a fresh load.
     */
    private List<Sound> songs = new ArrayList<>();
	/**
	 * Holds the last task loadData started; onCancel cancels it when the user cancels the progress
	 * dialog.
	 */
	private RequestTask task;
	/**
	 * Passed into every adapter built by initList; only the one-argument constructor sets it, so
	 * the empty constructor leaves it null.
	 */
	private OnAdapterClickListener listener;

	public TopChartFragment() {
	}

	/**
	 * A fragment the system recreates goes through the empty constructor, so listener is null in
	 * that case.
	 */
	@SuppressLint("ValidFragment")
	public TopChartFragment(OnAdapterClickListener listener) {
		this.listener = listener;

	}

	public static TopChartFragment newInstance(OnAdapterClickListener listener) {
		return new TopChartFragment(listener);
	}

	/**
	 * On becoming visible, an empty list starts a load and a filled one rebuilds the adapter; in
	 * both cases this fragment registers as the player listener.
	 */
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (songs.size() == 0) {
				// Before the view exists, onCreateView loads the list instead.
				if (swipeRefreshLayout != null)
					onRefresh();
			} else {
				initList();
			}
			JustMusicApplication.getSevice().setMusicPlayerListener(this);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.list_songs_layout, null);

		// Theme value 1 picks the light dialog theme; any other value picks the dark one.
		if (SharedHelper.getSharedPreferences().getTheme() == 1) {
			pd = new ProgressDialog(getActivity(),
					AlertDialog.THEME_HOLO_LIGHT);
		} else {
			pd = new ProgressDialog(getActivity(),
					AlertDialog.THEME_HOLO_DARK);
		}
		// The dialog is an indeterminate horizontal bar with its number and percent labels
		// removed; cancelling it calls onCancel.
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setIndeterminate(true);
		pd.setProgressNumberFormat(null);
		pd.setProgressPercentFormat(null);
		pd.setOnCancelListener(this);

		swipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.layout);
		swipeRefreshLayout.setOnRefreshListener(this);

		pd.setMessage(getString(R.string.loading));

		mRecyclerView = (RecyclerView) view
				.findViewById(R.id.downloadedRecyclerView);

		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		// use a linear layout manager
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(
				getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);
		// Handles a tab that was already visible before its view existed, since setUserVisibleHint
		// skipped the load then.
		if (getUserVisibleHint() && songs.size() == 0)
			onRefresh();

		return view;
	}
	
	/**
	 * Returns true only when an active network exists and reports itself both connected and
	 * available; a null active network counts as offline.
	 */
	private boolean internetEnabled(){
		  ConnectivityManager cm =
			        (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			 
			    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			    boolean isConnected = activeNetwork != null &&
			                          activeNetwork.isConnected() && activeNetwork.isAvailable();
			    return isConnected;
	}
	
	/**
	 * Both callbacks post their work to the UI thread and first check getActivity, so a result
	 * that arrives after the fragment is detached touches no views.
	 */
	private void loadData(){
		task = new RequestTask(getActivity(),RequestTask.Types.POPULAR, new RequestTask.OnTaskListener() {
		    @Override
		    public void onError() {
                if (getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (getActivity()!=null){
                                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                            }
                            // Any exception from dismiss is swallowed, so closing the dialog can
                            // never abort the error path.
                            try{
                            pd.dismiss();
                            }catch (Exception e){}
                        }
                    });
                }
		    }

		    @Override
		    public void onSuccess(final List<Sound> sounds) {
		        if (getActivity()==null){
		            return;
		        }
		        getActivity().runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
                        // The task's list becomes songs and is shuffled in place with a time-based
                        // seed, so each load shows a different order; an empty result skips
                        // initList and only shows a toast.
                        songs = sounds;
                        long seed = System.nanoTime();
                        Collections.shuffle(songs, new Random(seed));

		                if (songs.size() > 0) {
		                    initList();
		                } else {
                            if (getActivity()!=null){
                                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                            }
		                }
                        try{
                        pd.dismiss();
                        }catch (Exception e){}
		            }
		        });

		    }
		});
		task.execute();
	}

	/**
	 * Builds a new adapter over the current songs on every call rather than updating the old one.
	 * It then shows the multi-select hint when the preference flag is set, which assumes the host
	 * is MainActivity.
	 */
	private void initList() {
		adapter = new RecyclerViewAdapter(getActivity(), songs,
                this, 0, listener, this);
		mRecyclerView.setAdapter(adapter);
		if (SharedHelper.getSharedPreferences()!=null && SharedHelper.getSharedPreferences().isMultiSelectHintShowedFisrtTime()
                && getActivity()!=null){
            ((MainActivity) getActivity()).showMultiSelectionHint();
        }

	}

	/**
	 * Long-clicks a random row from 0 to 4; adapter must already exist, which holds only after
	 * initList has run.
	 */
	public void hint() {
		Random r = new Random();
		adapter.longClick(r.nextInt(5));
	}

	@Override
	public void onError(String name) {
		// Both branches show the same toast with the name in quotes; only a non-empty name also
		// redraws the list.
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(
					getActivity(),
					"\"" + name + "\" " + getActivity().getString(R.string.status) + " "
							+ getActivity().getString(R.string.loadingError),
					Toast.LENGTH_LONG).show();
		} else {
		LayoutManager manager = mRecyclerView.getLayoutManager();
			adapter.notifyDataSetChanged();
			mRecyclerView.setLayoutManager(manager);
			Toast.makeText(
					getActivity(),
					"\"" + name + "\" " + getActivity().getString(R.string.status) + " "
							+ getActivity().getString(R.string.loadingError),
					Toast.LENGTH_LONG).show();
	}
	}

	@Override
	public void onSuccess(Sound value) {
		// Marks the first song whose id matches the downloaded one as loaded and redraws; an id
		// with no match changes nothing.
		for (Sound song : songs) {
			if (song.getIdSound() == value.getIdSound()) {
				LayoutManager manager = mRecyclerView.getLayoutManager();
				song.setIsLoaded(true);
				adapter.notifyDataSetChanged();
				mRecyclerView.setLayoutManager(manager);
				break;
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws only when this tab is visible and the adapter has been built, and then registers
		// again as the player listener.
		if (getUserVisibleHint() && adapter != null) {
		LayoutManager manager = mRecyclerView.getLayoutManager();
			adapter.notifyDataSetChanged();
			mRecyclerView.setLayoutManager(manager);
			JustMusicApplication.getSevice().setMusicPlayerListener(this);
		}
	}

	@Override
	public void prepare() {

	}

	@Override
	public void onTrackChanged() {
		if (getActivity()!=null){
			// The redraw runs on the UI thread and is skipped while the adapter or RecyclerView is
			// not built yet.
			getActivity().runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							if (adapter!=null&&mRecyclerView!=null){
								LayoutManager manager = mRecyclerView.getLayoutManager();
								adapter.notifyDataSetChanged();
								mRecyclerView.setLayoutManager(manager);

							}

						}

					});
			}
	}

	@Override
	public void onStateChanged() {
		if (getActivity()!=null){
			getActivity().runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							if (adapter!=null&&mRecyclerView!=null){
                                LayoutManager manager = mRecyclerView.getLayoutManager();
								adapter.notifyDataSetChanged();
								mRecyclerView.setLayoutManager(manager);

							}

						}

					});
			}
	}

	@Override
	public void onRefresh() {
		// The swipe spinner stops at once because the progress dialog shows loading instead.
		// Without a connection, the dialog closes right away and no task starts, so task keeps its
		// previous value.
		swipeRefreshLayout.setRefreshing(false);
		pd.show();
		if (internetEnabled()){
			loadData();
		}else{
			Toast.makeText(getActivity(), R.string.check_inet, Toast.LENGTH_LONG).show();
			pd.dismiss();
		}

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// task must be non-null here, which holds once loadData has run.
		task.cancel();

	}

	@Override
	public void clearAll() {
		// Passes the call to the adapter, which exists only after initList.
		adapter.clearAll();
	}

	@Override
	public void deleted() {
		
	}

}
