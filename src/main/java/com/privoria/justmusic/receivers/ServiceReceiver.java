/*
 * Pauses the player when a call rings or is answered and resumes it when the phone goes back to
 * idle, but only if it was playing when the call began. The two static flags carry state between
 * broadcasts: isWaiting marks a call in progress and isPlaying remembers whether playback must be
 * restarted.
 */
package com.privoria.justmusic.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.privoria.justmusic.JustMusicApplication;

public class ServiceReceiver extends BroadcastReceiver {

    /**
     * Static so the values survive between onReceive calls, whichever receiver instance handles
     * each broadcast.
     */
    private static boolean isPlaying = false;
    private static boolean isWaiting = false;

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {

        // With no service every broadcast is ignored and both flags keep their previous values.
        if (JustMusicApplication.getSevice() != null) {
            if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {

                String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (phoneState != null) {

                    if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        // Only the first of RINGING and OFFHOOK records the playing state.
                        // Example: ringing while playing stores true and stops playback, the
                        // following OFFHOOK sees isWaiting and leaves true in place, so IDLE
                        // restarts playback.
                        if (!isWaiting) {
                            isPlaying = JustMusicApplication.getSevice().isPlaying();
                            if (isPlaying) {
                                JustMusicApplication.getSevice().stopPlay();
                            }
                            isWaiting = true;
                        }
                    } else {
                        if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                            if (!isWaiting) {
                                isPlaying = JustMusicApplication.getSevice().isPlaying();
                                if (isPlaying) {
                                    JustMusicApplication.getSevice().stopPlay();
                                }
                                isWaiting = true;
                            }
                        } else {
                            if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                // An IDLE broadcast without a preceding RINGING or OFFHOOK does
                                // nothing, and one after a call that began with the player stopped
                                // only clears isWaiting.
                                if (isWaiting) {
                                    if (isPlaying) {
                                        JustMusicApplication.getSevice().startPlay();
                                        isPlaying = false;
                                    }
                                    isWaiting = false;
                                }

                            }
                        }
                    }
                }
            }

        }
    }
}
