package com.privoria.justmusic.fragments;

import android.support.v4.app.Fragment;

/**
 * Common support-library superclass of the app's fragments, so each can be placed by the
 * activity's and the pagers' support FragmentManagers.
 */
public class BaseFragment extends Fragment {
}
