/*
 * Carries a sender id to the registration service as the "senderId" extra.
 */
package notification.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import oracle.idm.mobile.authenticator.notification.DefaultFCMRegistrationService;

/**
 * Intent that starts {@link DefaultFCMRegistrationService} for a sender id.
 */
@SuppressLint("ParcelCreator")
public class RegistrationServiceIntent extends Intent {

    RegistrationServiceIntent(Context context, String senderId) {
        super(context, DefaultFCMRegistrationService.class);
        setSenderId(senderId);
    }

    /**
     * A later call replaces the earlier value, because putExtra overwrites the same key.
     */
    public void setSenderId(String senderId) {
        putExtra("senderId", senderId);
    }
}
