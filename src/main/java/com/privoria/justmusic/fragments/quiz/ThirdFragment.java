/*
 * Shows one quiz step as a single spinner question chosen by type: 0 asks where music is used, and
 * 1 asks for a field of activity. onCreateView fills the spinner with localized strings and logs a
 * show event. sendEvents later takes the chosen index into the matching English array to build
 * analytics event names, so each array must keep the same order and length as its localized list.
 * The step number in both events is type + 3, giving steps 3 and 4.
 */
package com.privoria.justmusic.fragments.quiz;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elrorio.adsdk.analytics.EventTracker;
import com.privoria.justmusic.R;

import java.util.Arrays;

import org.angmarch.views.NiceSpinner;

public class ThirdFragment extends QuizBaseFragment {
    /**
     * Created in onCreateView; sendEvents reads its selected index, so the view must exist before
     * sendEvents runs.
     */
    private NiceSpinner spinner;
    /**
     * English labels used only for event names, indexed in step with the 30 localized entries set
     * for type 1; index 0 is the unselected placeholder.
     */
    private String[] data1 = { "Select", "None", "Administrative", "Architecture and Engineering", "Arts, Entertainment, Sports and Media",
                    "Business and Financial Operations", "Cleaning and Maintenance", "Community and Social Services", "Computer and Mathematics",
                    "Construction and Extraction", "Education and Library", "Farming, Fishing and Forestry", "Food Preparation and Services",
                    "Government Employees", "Healthcare and Medical", "IT and Technical", "Installation and Repair", "Legal", "Life, Physical, and Social Science",
                    "Management", "Military", "Nurses", "Personal Care", "Production", "Protective Service", "Retail", "Sales", "Temporary and Seasonal", "Transportation and Moving",
                    "Other"
    };
    /**
     * English labels for type 0, in the same order as the 11 localized entries set in
     * onCreateView.
     */
    private String[] data0 = { "Select", "Home", "Work", "Insitution", "Car", "Public transport", "Walk", "Run", "Yoga", "Gym", "Other" };
    /**
     * Chooses the question; onCreateView reads it back from the arguments.
     */
    private int       type;

    /**
     * The system rebuilds the fragment through this constructor; onCreateView takes the type back
     * from its arguments.
     */
    public ThirdFragment() {
    }

    /**
     * Puts type into the arguments as well as the field, so a fragment rebuilt through the empty
     * constructor still gets its question.
     */
    @SuppressLint("ValidFragment")
    public ThirdFragment(final int type) {
        this.type = type;
        Bundle arguments = new Bundle();
        arguments.putInt("type", type);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.quiz_third_fragment, null);
        spinner = (NiceSpinner) view.findViewById(R.id.spinnerOptions);

        TextView textView = (TextView) view.findViewById(R.id.message);
        // After a rebuild the field is still 0, so the argument value must replace it before the
        // switch.
        if (getArguments() != null) {
            type = getArguments().getInt("type");
        }
        switch (type) {
        case 0:
            spinner.attachDataSource(Arrays.asList(getString(R.string.select), getString(R.string.home), getString(R.string.work), getString(R.string.insitution),
                            getString(R.string.car), getString(R.string.transport), getString(R.string.walk), getString(R.string.run), getString(R.string.yoga), getString(R.string.gym),
                            getString(R.string.other)));
            textView.setText(getString(R.string.quiz_when_use));
            break;

        case 1:
            spinner.attachDataSource(Arrays.asList(getString(R.string.select), getString(R.string.none), getString(R.string.administrative), getString(R.string.architecture),
                            getString(R.string.arts), getString(R.string.business), getString(R.string.cleaning), getString(R.string.community), getString(R.string.computer),
                            getString(R.string.construction), getString(R.string.education), getString(R.string.farming), getString(R.string.food), getString(R.string.government),
                            getString(R.string.healthcare), getString(R.string.it), getString(R.string.installation), getString(R.string.legal), getString(R.string.life),
                            getString(R.string.management), getString(R.string.military), getString(R.string.nurses), getString(R.string.personalCare), getString(R.string.production),
                            getString(R.string.protective), getString(R.string.retail), getString(R.string.sales), getString(R.string.temporary), getString(R.string.transportation), getString(R.string.other)));
            textView.setText(getString(R.string.quiz_field_of_activity));
            break;
        // Any other type leaves the spinner empty and the message text as inflated, yet still logs
        // a show event.
        default:
            break;
        }

        // Type 0 sends QUIZ_SHOW_STEP3 and type 1 sends QUIZ_SHOW_STEP4.
        EventTracker.getInstance(getActivity()).sendEvent("QUIZ_SHOW_STEP" + Integer.toString(type + 3), getAnalyticsParams());
        return view;
    }

    @Override
    public boolean sendEvents() {
        // Index 0 is the placeholder in both lists, so nothing is sent and false is returned until
        // a real answer is picked.
        if (spinner != null && spinner.getSelectedIndex() == 0) {
            Toast.makeText(getActivity(), R.string.select_something, Toast.LENGTH_SHORT).show();
        } else {
            switch (type) {
            case 0:
                // Upper-cases the label and joins its words with underscores: Public transport
                // gives QUIZ_PLACE_PUBLIC_TRANSPORT.
                String place = data0[spinner.getSelectedIndex()].toUpperCase().replaceAll(" ", "_");
                EventTracker.getInstance(getActivity()).sendEvent("QUIZ_PLACE_" + place, getAnalyticsParams());
                break;
            case 1:
                // Keeps only the first word without its comma: Arts, Entertainment, Sports and
                // Media gives QUIZ_INDUSTRIES_ARTS, and Personal Care gives PERSONAL.
                String industry = data1[spinner.getSelectedIndex()].split(" ", -1)[0].replace(",", "").toUpperCase();
                EventTracker.getInstance(getActivity()).sendEvent("QUIZ_INDUSTRIES_" + industry, getAnalyticsParams());
                break;
            default:
                break;
            }
            // Sent for every type once a non-placeholder answer exists, just before returning
            // true.
            EventTracker.getInstance(getActivity()).sendEvent("QUIZ_FINISH_STEP" + Integer.toString(type + 3), getAnalyticsParams());
            return true;
        }

        return false;
    }
}
