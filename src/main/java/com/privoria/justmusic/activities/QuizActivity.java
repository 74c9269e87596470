/*
 * Runs a six-screen quiz in one fragment container, moving forward when the main button or the
 * skip link is pressed. checkFragment picks the next fragment from step, and switchFragment swaps
 * it in, updates the "n/6" subtitle and advances step. Leaving through the home button or
 * finishing on the thanks screen sends an analytics event carrying affiliate, publisher and app
 * identifiers, and sets the activity result.
 */
package com.privoria.justmusic.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.elrorio.adsdk.analytics.EventTracker;
import com.privoria.justmusic.R;
import com.privoria.justmusic.fragments.quiz.FisrtFragment;
import com.privoria.justmusic.fragments.quiz.LastFragment;
import com.privoria.justmusic.fragments.quiz.QuizBaseFragment;
import com.privoria.justmusic.fragments.quiz.SecondFragment;
import com.privoria.justmusic.fragments.quiz.ThanksFragment;
import com.privoria.justmusic.fragments.quiz.ThirdFragment;

import java.util.HashMap;
import java.util.Map;

public class QuizActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * One more than the number of the screen on display, because switchFragment() increments it
     * after each replace. While screen n shows, step == n + 1.
     */
    private int step = 1;
    private QuizBaseFragment fragment;
    /**
     * Set by the skip link and cleared in switchFragment, so a skip applies only to the screen on
     * which it was pressed.
     */
    private boolean isSkiped = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quiz_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.quiz));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        fragment = new FisrtFragment();
        switchFragment();
        findViewById(R.id.button).setOnClickListener(this);
        findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSkiped = true;
                checkFragment();
            }
        });
    }

    /**
     * Left empty so that Back does nothing; the quiz can only be left through the home button or
     * by finishing.
     */
    @Override
    public void onBackPressed() {

    }

    private void switchFragment() {
        isSkiped = false;
        // Example: the first screen shows "1/6" (step 1) and the thanks screen shows "6/6" (step
        // 6); step then becomes 7.
        if (step <= 6) {
            getSupportActionBar().setSubtitle(Integer.toString(step) + "/6");
        } else {
            getSupportActionBar().setSubtitle("");
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();
        step++;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                EventTracker.getInstance(this).sendEvent("QUIZ_ABORTED", getAnalyticsParams());
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }
        // Returns true for every item, so all menu selections are consumed here.
        return true;
    }

    @Override
    public void onClick(View v) {
        checkFragment();
    }

    private void checkFragment() {
        // Stays on the current screen unless skipped or sendEvents() returns true. On Thanks (step >=
        // 7) the quiz finishes with RESULT_OK instead.
        if ((!isSkiped && !fragment.sendEvents())) {
            if (step >= 7) {
                EventTracker.getInstance(QuizActivity.this).sendEvent("QUIZ_FINISHED", getAnalyticsParams());
                setResult(RESULT_OK);
                finish();
            }
        } else {
            // The skip link is hidden on each new screen except the one built at step 5, which
            // shows it again.
            findViewById(R.id.skip).setVisibility(View.GONE);
            // Because step is one ahead of the screen on display, case 2 moves from the first
            // screen to the second, and case 5 moves from the second ThirdFragment to
            // LastFragment.
            switch (step) {
                case 2: {
                    fragment = new SecondFragment();
                    break;
                }
                case 3: {
                    fragment = new ThirdFragment(0);
                    break;
                }
                case 4: {
                    fragment = new ThirdFragment(1);
                    break;
                }
                case 5: {
                    findViewById(R.id.skip).setVisibility(View.VISIBLE);
                    fragment = new LastFragment();
                    break;
                }
                // Reached from LastFragment at step 6; any later step would also build a
                // ThanksFragment.
                default: {
                    fragment = new ThanksFragment();
                }
            }
            switchFragment();
        }
    }

    public Map<String, String> getAnalyticsParams() {
        // A new map is built from string resources on each call.
        Map<String, String> params = new HashMap<>();
        params.put("aff", getString(R.string.aff_id));
        params.put("pub", getString(R.string.user_id));
        params.put("app", getString(R.string.app_key));
        return params;
    }
}
