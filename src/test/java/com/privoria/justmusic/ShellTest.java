/*
 * Robolectric tests that drive the app's main screen, quiz, remove-ads and crash flows from
 * outside and check the saved preferences, started intents, toasts and dialogs they leave. Each
 * test sets state through the shared preferences object (launch count, hint flags, start section),
 * starts MainActivity through Device, and then acts on drawer rows, dialog buttons or quiz steps.
 * After each click the helpers call Device.idle, because those clicks post their work to the main
 * looper. Effects that arrive later, such as support messages, analytics hits and crash-report
 * uploads, are read from the MusicServer and AnalyticsServer stubs inside Device.waitFor
 * conditions.
 */
package com.privoria.justmusic;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.BillingStandIn;
import com.elrorio.adsdk.analytics.PersistentAnalyticsStore;
import com.elrorio.adsdk.stubs.AnalyticsServer;
import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.activities.QuizActivity;
import com.privoria.justmusic.activities.RemoveAdsActivity;
import com.privoria.justmusic.fragments.MyMusicFragment;
import com.privoria.justmusic.fragments.OnlineMusicFragment;
import com.privoria.justmusic.fragments.quiz.ThirdFragment;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.sharedpreferences.SharedPreferences;
import com.privoria.justmusic.stubs.MusicServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app shell: start section, drawer rows and their dialogs, the quiz, remove ads, the rate
 * prompt, first-run hints, crash reports and the exit prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * The app's preferences, fetched before each test; tests both arrange state through it and
     * read back what dialogs and screens saved.
     */
    private SharedPreferences prefs;

    @Before
    public void newUser() {
        prefs = SharedHelper.getSharedPreferences();
    }

    @Test
    public void startShowsTheSectionChosenBySHOW_FIRST() {
        // Marks the menu and search hints as seen so that the start is not the first-run case that
        // firstRunHintsShowAndEachGoesAfterItsTaps covers.
        hintsSeen();
        prefs.setShowFirst(1);
        // With setting 1 the fragment in content_frame is expected to be the local-music screen.
        assertTrue(content(Device.startMain().get()) instanceof MyMusicFragment);
        prefs.setShowFirst(2); // auto: online while connected
        assertTrue(content(Device.startMain().get()) instanceof OnlineMusicFragment);
    }

    @Test
    public void settingsAreSavedAndAThemeChangeRestartsInTheLightTheme() {
        MainActivity activity = startReturning();
        // Drawer row 7 is list position 8 (the header is position 0) and opens the settings
        // AlertDialog read below.
        drawerRow(activity, 7);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.theme)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.count)).setSelection(3);
        ((Spinner) dialog.findViewById(R.id.showFirst)).setSelection(1);
        ((CheckBox) dialog.findViewById(R.id.notifyUpdates)).setChecked(false);
        // Checked before the positive press, while the dialog is still open; the terms link starts
        // a view intent whose data is the terms URL.
        dialog.findViewById(R.id.terms).performClick();
        assertEquals("https://player-app.example/terms.php", shadowOf(activity).getNextStartedActivity().getDataString());

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs.getTheme());
        // Count spinner position 3 is expected to be stored as a recent-items count of 20.
        assertEquals(20, prefs.getRecentlyCount());
        assertEquals(1, prefs.getShowFirst());
        assertFalse(prefs.showUpdate());
        // A theme change restarts MainActivity with NEW_TASK and CLEAR_TASK so that the whole task
        // is rebuilt under the new theme.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        // Builds the restarted activity from the very restart intent; since the saved theme is now
        // 1, the toolbar popup theme must be R.style.ThemeOverlay.
        MainActivity light = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(R.style.ThemeOverlay, ((Toolbar) light.findViewById(R.id.my_awesome_toolbar)).getPopupTheme());
    }

    @Test
    public void aboutShowsTheInstalledVersion() {
        MainActivity activity = startReturning();
        drawerRow(activity, 9);
        TextView version = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.version);
        // The dialog shows the version label followed by the installed version name, 1.5 here.
        assertEquals(activity.getString(R.string.version) + " 1.5", version.getText().toString());
    }

    @Test
    public void shareSendsTheTextWithTheStoreLink() {
        MainActivity activity = startReturning();
        drawerRow(activity, 8);
        // Row 8 (list position 9) starts a chooser whose EXTRA_INTENT is the send intent holding
        // the share text and store link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.shareText) + "\nmarket://details?id=com.privoria.justmusic",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void supportChecksEachFieldThenSendsTheMessage() {
        MainActivity activity = startReturning();
        drawerRow(activity, 6);
        final MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View send = dialog.getActionButton(DialogAction.POSITIVE);
        // Fields are checked in the order name, email, message: each click shows a toast for the
        // first failing field and keeps the dialog open, and "ann-at-example" fails the email
        // check.
        send.performClick();
        assertToast(R.string.check_name);
        ((EditText) dialog.findViewById(R.id.name)).setText("Ann");
        ((EditText) dialog.findViewById(R.id.email)).setText("ann-at-example");
        send.performClick();
        assertToast(R.string.check_email);
        ((EditText) dialog.findViewById(R.id.email)).setText("ann@example.com");
        send.performClick();
        assertToast(R.string.check_message);

        ((EditText) dialog.findViewById(R.id.message)).setText("Support test: lyrics please");
        send.performClick();
        // The dialog closes only after the click call has returned, so the test waits for it
        // before checking the sent toast.
        Device.waitFor(() -> !dialog.isShowing());
        assertToast(R.string.message_sended);
        // The text is looked up among the messages the MusicServer stub received; the sender's
        // name and email must match the dialog fields.
        Map<String, String> received = message("Support test: lyrics please");
        assertEquals("Ann", received.get("name"));
        assertEquals("ann@example.com", received.get("email"));
    }

    @Test
    public void quizOnThe11thLaunchRunsItsSixScreensAndRefusesEmptySteps() {
        hintsSeen();
        // Ten counted launches make this start the eleventh; it shows a dialog whose positive
        // button starts QuizActivity for a result.
        launches(10);
        MainActivity activity = Device.startMain().get();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult offer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QuizActivity.class.getName(), offer.intent.getComponent().getClassName());
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, offer.intent).setup().get();
        assertStep(quiz, "1/6");

        // Step 1 with nothing chosen refuses with the gender toast and stays on 1/6.
        next(quiz);
        assertToast(R.string.select_gender);
        ((ToggleButton) quiz.findViewById(R.id.toggleButton2)).setChecked(true);
        ((ToggleButton) quiz.findViewById(R.id.toggleButton1)).setChecked(true); // the pair acts as radio buttons
        assertFalse(((ToggleButton) quiz.findViewById(R.id.toggleButton2)).isChecked());
        next(quiz);
        assertToast(R.string.select_age);
        assertStep(quiz, "1/6");
        ((SeekBar) quiz.findViewById(R.id.age)).setProgress(22);
        next(quiz);
        assertStep(quiz, "2/6");
        assertEquals(25, prefs.getAge());
        assertEquals("male", prefs.getGender());

        // Step 2 passes with no input; step 3 refuses its spinner's default selection until
        // another position is chosen.
        next(quiz);
        assertStep(quiz, "3/6");
        next(quiz);
        assertToast(R.string.select_something);
        assertStep(quiz, "3/6");
        ((Spinner) quiz.findViewById(R.id.spinnerOptions)).setSelection(2);
        next(quiz);
        assertStep(quiz, "4/6");
        ((Spinner) quiz.findViewById(R.id.spinnerOptions)).setSelection(15);
        next(quiz);
        assertStep(quiz, "5/6");
        next(quiz);
        assertToast(R.string.check_message);
        ((EditText) quiz.findViewById(R.id.message)).setText("Quiz test: more jazz");
        next(quiz);
        assertStep(quiz, "6/6");
        // Step 5's text reaches the music server as a message named "Suggestion from quiz".
        assertEquals("Suggestion from quiz", message("Quiz test: more jazz").get("name"));

        // Pressing next on 6/6 finishes the quiz with RESULT_OK for MainActivity's request.
        next(quiz);
        assertTrue(quiz.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(quiz).getResultCode());
        AnalyticsServer analytics = AnalyticsServer.start();
        Device.waitFor(() -> analytics.hit("QUIZ_FINISHED") != null && analytics.hit("QUIZ_PLACE_WORK") != null
                && analytics.hit("QUIZ_INDUSTRIES_IT") != null && analytics.hit("QUIZ_SHOW_STEP6") != null);
    }

    @Test
    public void theQuizsFieldOfActivityStepRebuiltByTheSystemKeepsItsQuestion() {
        // ThirdFragment(1) is hosted alone in a plain FragmentActivity; recreate makes the
        // fragment manager rebuild it through its no-argument constructor, so the question only
        // survives if it is kept in the fragment's saved state.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ThirdFragment(1)).commitNow();
        host.recreate();
        View step = host.get().getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals(host.get().getString(R.string.quiz_field_of_activity), ((TextView) step.findViewById(R.id.message)).getText().toString());
        AnalyticsServer analytics = AnalyticsServer.start();
        // Passes only once the persistent analytics store has no pending hits and the server holds
        // QUIZ_SHOW_STEP4.
        Device.waitFor(() -> PersistentAnalyticsStore.get(host.get()).getHits().isEmpty() && analytics.hit("QUIZ_SHOW_STEP4") != null);
    }

    @Test
    public void quizUpArrowAbortsIt() {
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class).setup().get();
        // The toolbar's up arrow arrives as the android.R.id.home menu item; it cancels the quiz
        // and logs QUIZ_ABORTED.
        shadowOf(quiz).clickMenuItem(android.R.id.home);
        assertTrue(quiz.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(quiz).getResultCode());
        AnalyticsServer analytics = AnalyticsServer.start();
        Device.waitFor(() -> analytics.hit("QUIZ_ABORTED") != null);
    }

    @Test
    public void removeAdsWithTheStandInEndsUnpaidAndWithoutAStoreIsUnavailable() throws Exception {
        MainActivity activity = startReturning();
        // Row 11 (list position 12) starts RemoveAdsActivity.
        drawerRow(activity, 11);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoveAdsActivity.class.getName(), open.getComponent().getClassName());
        RemoveAdsActivity removeAds = Robolectric.buildActivity(RemoveAdsActivity.class, open).setup().get();
        // With the default BillingStandIn the buy click ends in the not-completed toast, saves
        // nothing and leaves the screen open.
        removeAds.findViewById(R.id.buy).performClick();
        assertToast(R.string.purchase_not_completed);
        assertFalse(prefs.isWithoutAds());
        assertFalse(removeAds.isFinishing());

        // Reports the billing service as gone through the application's own connection, so a fresh
        // RemoveAdsActivity shows the unavailable toast and disables its buy button.
        billingConnection().onServiceDisconnected(new ComponentName("com.android.vending", "InAppBillingService"));
        removeAds = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        assertToast(R.string.billing_unavailable);
        assertFalse(removeAds.findViewById(R.id.buy).isEnabled());
    }

    @Test
    public void aCompletedPurchaseRemovesTheAdRowsFromTheDrawer() throws Exception {
        hintsSeen();
        ActivityController<MainActivity> main = Device.startMain();
        // Swaps in PaidBilling, then pauses the main screen so that resuming it later runs its
        // resume path with the purchase saved.
        connectBilling(new PaidBilling());
        main.pause();
        RemoveAdsActivity removeAds = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        removeAds.findViewById(R.id.buy).performClick();
        // Imitates the store's answer: response code 0 plus purchase data for remove_ads,
        // delivered under the request code that the buy intent sender was started with.
        Intent purchase = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"remove_ads\",\"purchaseState\":0}");
        shadowOf(removeAds).callOnActivityResult(shadowOf(removeAds).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, purchase);
        assertTrue(prefs.isWithoutAds());
        assertTrue(removeAds.isFinishing());

        // On resume the drawer must drop the remove-ads row and hide the banner.
        main.resume();
        Device.idle();
        ListView drawer = (ListView) main.get().findViewById(R.id.navigation);
        assertEquals(11, drawer.getCount()); // header + 10 rows, no "Remove ads"
        // Exact specs give the list a fixed size so that layout visits its rows.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 800, 2000); // throws if the rows changed without a notification
        assertEquals(View.GONE, main.get().findViewById(R.id.bannerLayout).getVisibility());
    }

    @Test
    public void ratePromptOnThe10thLaunchUntilRated() {
        hintsSeen();
        // Nine counted launches make this start the tenth, which shows the rate dialog.
        launches(9);
        MainActivity activity = Device.startMain().get();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.rateUsMessage),
                ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        press(rate, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.privoria.justmusic", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs.isRated());

        // Another nine launches after rating must bring no new dialog: the latest is still the old
        // one or is not showing.
        launches(9);
        Device.startMain();
        assertTrue(ShadowDialog.getLatestDialog() == rate || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void firstRunHintsShowAndEachGoesAfterItsTaps() {
        // No hint flags are set, so this is the first-run case: the menu hint shows, the search
        // hint waits.
        MainActivity activity = Device.startMain().get();
        View menuHint = activity.findViewById(R.id.hintMenuLayout);
        View searchHint = activity.findViewById(R.id.hintSearchLayout);
        assertEquals(View.VISIBLE, menuHint.getVisibility());
        assertEquals(View.GONE, searchHint.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.hint2Text).getVisibility());

        // The first tap swaps the first hint text for the second; the second tap hides the menu
        // hint, clears its flag and reveals the search hint.
        menuHint.performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.hint1Text).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hint2Text).getVisibility());
        menuHint.performClick();
        assertEquals(View.GONE, menuHint.getVisibility());
        assertFalse(prefs.isMenuHintShowedFisrtTime());
        assertEquals(View.VISIBLE, searchHint.getVisibility());

        searchHint.performClick();
        assertEquals(View.GONE, searchHint.getVisibility());
        assertFalse(prefs.isSearchHintShowedFisrtTime());

        // The multi-select hint reuses the search-hint layout with another image; one tap hides it
        // and clears its own flag.
        activity.showMultiSelectionHint();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.multiHintImage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.searchButtonHint).getVisibility());
        searchHint.performClick();
        assertEquals(View.GONE, searchHint.getVisibility());
        assertFalse(prefs.isMultiSelectHintShowedFisrtTime());
    }

    @Test
    public void aCrashIsKeptAndSentAtTheNextStart() throws Exception {
        MainActivity activity = startReturning();
        // Calls the installed default handler directly, which writes crash_report.txt with the app
        // version and the exception.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("crash test 4711"));
        final File report = new File(activity.getFilesDir(), "crash_report.txt");
        String kept = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        assertTrue(kept.contains("App version: 1.5"));
        assertTrue(kept.contains("IllegalStateException: crash test 4711"));

        // The next start sends the report as a message named "Crash report" and deletes the file.
        Device.startMain();
        Device.waitFor(() -> !report.exists());
        assertEquals("Crash report", message("crash test 4711").get("name"));
    }

    @Test
    public void backAsksBeforeExiting() {
        MainActivity activity = startReturning();
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        press(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        // A second back press must build a new exit dialog instead of reshowing the dismissed one.
        activity.onBackPressed();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(exit, again);
        press(again, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /** Play billing that sells the item: no purchase yet, and a buy intent for the store's screen. */
    public static class PaidBilling extends BillingStandIn {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            // The store's buy intent; the app launches it as an intent sender, which the test
            // reads back through getLastIntentSenderRequest.
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }
    }

    /** Hands the app's billing connection another store, as if the Play Store had reconnected. */
    private static void connectBilling(BillingStandIn billing) throws Exception {
        billingConnection().onServiceConnected(new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    private static ServiceConnection billingConnection() throws Exception {
        // Reads the application's private billing connection by field name, so renaming
        // mServiceConn breaks both billing tests with NoSuchFieldException.
        Field connection = JustMusicApplication.class.getDeclaredField("mServiceConn");
        connection.setAccessible(true);
        return (ServiceConnection) connection.get(RuntimeEnvironment.getApplication());
    }

    private void hintsSeen() {
        // Leaves the multi-select hint flag unset, so that hint can still appear.
        prefs.setMenuHintShowedFisrtTime();
        prefs.setSearchHintShowedFisrtTime();
    }

    private MainActivity startReturning() {
        hintsSeen();
        return Device.startMain().get();
    }

    private void launches(int count) {
        for (int i = 0; i < count; i++) {
            // Each call counts one launch, so launches(9) before a start makes that start the
            // tenth.
            prefs.setLaunchCount();
        }
    }

    private static void drawerRow(MainActivity activity, int row) {
        ListView drawer = (ListView) activity.findViewById(R.id.navigation);
        drawer.performItemClick(null, row + 1, row + 1); // list row 0 is the header
        // Drawer item clicks post their work, so the looper is run before the caller reads dialogs
        // or intents.
        Device.idle();
    }

    private static Object content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** AlertDialog buttons post their click to the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Device.idle();
    }

    private static void next(QuizActivity quiz) {
        quiz.findViewById(R.id.button).performClick();
        Device.idle();
    }

    private static void assertStep(QuizActivity quiz, String step) {
        // The quiz keeps its position as the action bar subtitle in the form "n/6".
        assertEquals(step, quiz.getSupportActionBar().getSubtitle());
    }

    private static void assertToast(int text) {
        // Only the latest toast is compared, so each check must follow the click that should raise
        // it.
        assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the music service to receive a message with this text and returns it. */
    private static Map<String, String> message(final String text) {
        // One-element holder because the lambda can only capture effectively final locals; each
        // poll rescans all messages, and the last match wins.
        final Map<String, String>[] found = new Map[1];
        Device.waitFor(() -> {
            for (Map<String, String> message : MusicServer.start().messages()) {
                if (message.get("message").contains(text)) {
                    found[0] = message;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
