// Stand-in for Play services' com.google.android.gms.common.GoogleApiAvailability. The services the
// app needs from Play (the push service) are the stand-ins compiled into the app, so they are there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** 0 (SUCCESS): the stand-ins are part of the app. */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** Missing (1), update required (2), disabled (3) and invalid (9) are the ones a user can mend. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
