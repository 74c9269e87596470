// Stand-in for org.angmarch.views.NiceSpinner of the NiceSpinner library (served only by JitPack,
// not here): a spinner showing the chosen item, picked from a drop-down list. The support
// library's AppCompatSpinner does the work; the first item is selected at start.
package org.angmarch.views;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.List;

public class NiceSpinner extends AppCompatSpinner {

    public NiceSpinner(Context context) {
        super(context);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NiceSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void attachDataSource(List<String> dataset) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, dataset);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        setSelection(0);
    }

    /** The position of the chosen item (0, the first, until the user picks another). */
    public int getSelectedIndex() {
        return getSelectedItemPosition();
    }
}
