/*
 * Holds one process-wide SharedPreferences wrapper: initSharedPreferences creates it on the first
 * call and returns that same object afterwards, while getSharedPreferences returns null until that
 * first call.
 */
package com.privoria.justmusic.sharedpreferences;

import android.content.Context;

public class SharedHelper {

    private static SharedPreferences sPref = null;

    /**
     * Инициализирует класс SharedPreferences единожды
     */
    public static SharedPreferences initSharedPreferences(Context context) {
        if (sPref == null) {
            sPref =
                    new SharedPreferences(context);
        }
        return sPref;
    }

    public static SharedPreferences getSharedPreferences() {
        return sPref;
    }
}
