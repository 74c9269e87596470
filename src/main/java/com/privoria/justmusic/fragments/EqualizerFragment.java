/*
 * Builds the equalizer page from the saved preferences, then writes each user change back and asks
 * the running service to reapply the matching effect through initEqualizer, initBassBoost or
 * initVirtualizer. The preset spinner and the five band bars are kept in step. Choosing a preset
 * shows its levels through showBands and hands the choice to the parent fragment, while dragging
 * any band saves all five levels and switches the spinner to the custom preset. The switch enables
 * or disables the spinner and the bars together.
 */
package com.privoria.justmusic.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.R;
import com.privoria.justmusic.interfaces.TolbarClickListener;
import com.privoria.justmusic.mediaplayer.EqualizerPresets;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.sharedpreferences.SharedPreferences;

/**
 * The equalizer page of the player: an on/off switch, the preset chooser (presets 0-9, then 10
 * for the custom levels), five band bars, bass boost and virtualizer, all 0-100. Every change is
 * saved in the preferences and applied through MediaPlayerService.
 */
public class EqualizerFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Preset index of the custom band levels (BAND_LEVEL_1..5 in the preferences).
     */
    private static final int CUSTOM_PRESET = 10;
    /**
     * Index i of this array is band level i+1 in the preferences and index i of a preset's level
     * array.
     */
    private static final int[] BAND_IDS = {R.id.band1, R.id.band2, R.id.band3, R.id.band4, R.id.band5};

    private TolbarClickListener menuItemClickListener;
    private SharedPreferences prefs;
    private Spinner presets;
    /**
     * Sized from BAND_IDS, so the views, the stored levels and the preset levels all line up by
     * index.
     */
    private final SeekBar[] bands = new SeekBar[BAND_IDS.length];

    public EqualizerFragment() {
    }

    @SuppressLint("ValidFragment")
    public EqualizerFragment(TolbarClickListener menuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener;
    }

    public static EqualizerFragment newInstance(TolbarClickListener menuItemClickListener) {
        return new EqualizerFragment(menuItemClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.equalizer_fragment, container, false);
        prefs = SharedHelper.getSharedPreferences();

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.my_awesome_toolbar);
        toolbar.inflateMenu(R.menu.equalizer);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is null when the empty constructor was used, so the back arrow then
                // does nothing.
                if (menuItemClickListener != null) {
                    menuItemClickListener.onNavigationItemClick();
                }
            }
        });
        // The `player` item goes back to the player page through PlayerScreenFragment.
        toolbar.setOnMenuItemClickListener(menuItemClickListener);

        // Listeners are attached before showBands calls setProgress, but those calls arrive with
        // fromUser false and are ignored.
        for (int i = 0; i < BAND_IDS.length; i++) {
            bands[i] = (SeekBar) view.findViewById(BAND_IDS[i]);
            bands[i].setOnSeekBarChangeListener(this);
        }

        // A stored preset above 10 is shown as custom, for example 12 becomes 10.
        int preset = Math.min(prefs.getEqualizerPreset(), CUSTOM_PRESET);
        presets = (Spinner) view.findViewById(R.id.presets);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.equalizer_presets, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presets.setAdapter(adapter);
        // The spinner's listener is attached only after this initial selection and showBands.
        presets.setSelection(preset, false);
        showBands(preset);
        // PlayerScreenFragment (the parent of the pager's pages) saves and applies the preset;
        // this page then shows the preset's band levels.
        final AdapterView.OnItemSelectedListener presetHandler =
                (AdapterView.OnItemSelectedListener) getParentFragment();
        // If the parent fragment does not implement the listener, the cast above throws a
        // ClassCastException when the view is built; a null parent only fails at the first
        // selection.
        presets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The parent saves and applies the preset before this page redraws the bars for
                // it.
                presetHandler.onItemSelected(parent, view, position, id);
                showBands(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                presetHandler.onNothingSelected(parent);
            }
        });

        SwitchCompat enabled = (SwitchCompat) view.findViewById(R.id.equalizerSwitch);
        enabled.setChecked(prefs.isEqualizerEnabled());
        // Runs after the spinner is assigned, because setBandsEnabled also enables or disables it.
        setBandsEnabled(prefs.isEqualizerEnabled());
        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setEqualizerEnabled(isChecked);
                setBandsEnabled(isChecked);
                // The preference is written before the service rebuilds the equalizer, so the
                // service reads the new state.
                JustMusicApplication.getSevice().initEqualizer();
            }
        });

        SeekBar bassBoost = (SeekBar) view.findViewById(R.id.bassBoost);
        bassBoost.setProgress(prefs.getBassBoots());
        bassBoost.setOnSeekBarChangeListener(this);
        SeekBar virtualizer = (SeekBar) view.findViewById(R.id.virtualizer);
        virtualizer.setProgress(prefs.getVirtualizer());
        virtualizer.setOnSeekBarChangeListener(this);
        return view;
    }

    private void showBands(int preset) {
        int[] levels;
        // Presets 0-9 take built-in levels, and 10 reads the five saved custom levels; each level
        // array needs at least five entries.
        if (preset < CUSTOM_PRESET) {
            levels = EqualizerPresets.getPresetBandLevel(preset);
        } else {
            levels = new int[] {prefs.getBandLevel1(), prefs.getBandLevel2(), prefs.getBandLevel3(),
                    prefs.getBandLevel4(), prefs.getBandLevel5()};
        }
        for (int i = 0; i < bands.length; i++) {
            bands[i].setProgress(levels[i]);
        }
    }

    private void setBandsEnabled(boolean enabled) {
        presets.setEnabled(enabled);
        for (SeekBar band : bands) {
            band.setEnabled(enabled);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made by code, such as showBands or the initial setProgress, are skipped, so
        // showing a preset never turns it into the custom one.
        if (!fromUser) {
            return;
        }
        switch (seekBar.getId()) {
            case R.id.bassBoost:
                prefs.setBassBoots(progress);
                JustMusicApplication.getSevice().initBassBoost();
                break;
            case R.id.virtualizer:
                prefs.setVirtualizer(progress);
                JustMusicApplication.getSevice().initVirtualizer();
                break;
            default:
                // Moving a band turns the bars as they stand into the custom preset.
                prefs.setBandLevel1(bands[0].getProgress());
                prefs.setBandLevel2(bands[1].getProgress());
                prefs.setBandLevel3(bands[2].getProgress());
                prefs.setBandLevel4(bands[3].getProgress());
                prefs.setBandLevel5(bands[4].getProgress());
                prefs.setEqualizerPreset(CUSTOM_PRESET);
                // If the spinner reports this change, the parent handler runs and showBands(10)
                // reads back the levels just saved; those setProgress calls have fromUser false,
                // so they do not loop.
                presets.setSelection(CUSTOM_PRESET);
                JustMusicApplication.getSevice().initEqualizer();
                break;
        }
    }

    /**
     * Only progress changes matter; the touch start and stop callbacks are required by the
     * interface and left empty.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
