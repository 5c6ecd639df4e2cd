/*
 * Single app-wide point for push registration. It starts the registration service for a sender id,
 * keeps listeners, and relays the local "registrationComplete" and "registrationFailed" broadcasts
 * to them. The instance is created lazily on the application context. ensureReceiversRegistered
 * must run before any broadcast can reach listeners. The listener set is guarded by this object's
 * monitor and copied before each dispatch.
 */
package notification.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import android.support.v4.content.LocalBroadcastManager;
import oracle.idm.mobile.authenticator.OMAApplication;

public class PushRegistrationManager {

    private static PushRegistrationManager instance = null;

    /**
     * Guarded by the instance monitor. Because it is a HashSet, adding the same listener twice
     * keeps one entry.
     */
    private Set<RegistrationListener> listeners = new HashSet<>();

    /**
     * Set after the first registerReceivers call, so the receivers are registered with
     * LocalBroadcastManager only once.
     */
    private boolean receiversRegistered = false;

    private Context context = null;

    private BroadcastReceiver registrationCompleteReceiver = null;
    private BroadcastReceiver registrationFailedReceiver = null;

    private PushRegistrationManager(Context ctx) {
        this.context = ctx;
    }

    public static PushRegistrationManager getInstance() {
        if (instance == null) {
            // The application context is used so the stored context lives as long as the app.
            Context applicationContext = OMAApplication.getInstance().
                    getApplicationContext();
            instance = new PushRegistrationManager(applicationContext);
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void registerReceivers() {
        // initialize the broadcast handlers
        if (registrationCompleteReceiver == null)
            this.registrationCompleteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("RegistrationComplete", "Inside onReceive");
                    Set<RegistrationListener> listenersCopy;
                    // Listeners are copied under the lock and called outside it. A listener may
                    // therefore add or remove listeners during its callback without a
                    // ConcurrentModificationException and without holding the lock.
                    synchronized (PushRegistrationManager.this) {
                        listenersCopy = new HashSet<>(listeners);
                    }
                    for (RegistrationListener listener : listenersCopy) {
                        // The token and sender id come from the broadcast's extras. A missing
                        // extra reaches the listener as null.
                        String tokenId = intent.getStringExtra("tokenId");
                        String senderId = intent.getStringExtra("senderId");
                        listener.onRegistrationComplete(senderId, tokenId);
                    }
                }
            };
        if (registrationFailedReceiver == null)
            this.registrationFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("RegistrationFailed", "Inside onReceive");
                    Set<RegistrationListener> listenersCopy;
                    synchronized (PushRegistrationManager.this) {
                        listenersCopy = new HashSet<>(listeners);
                    }
                    Iterator<RegistrationListener> iter = listenersCopy.iterator();
                    while (iter.hasNext()) {
                        RegistrationListener listener = iter.next();
                        String senderId = intent.getStringExtra("senderId");
                        String errorMessage = intent.getStringExtra("registrationFailedErrorMessage");
                        listener.onRegistrationFailed(senderId, errorMessage);
                    }
                }
            };
        // Each receiver listens for one action name, so the sender must use these exact strings.
        LocalBroadcastManager.getInstance(context).registerReceiver(registrationCompleteReceiver,
                new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(context).registerReceiver(registrationFailedReceiver,
                new IntentFilter("registrationFailed"));
    }

    public void addListener(RegistrationListener listener) {
        if (listener != null) {
            synchronized (this) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Returns null until a "tokenId" value is saved in default preferences.
     */
    public String getTokenId() {
        return getPreferences().getString("tokenId", null);
    }

    /**
     * Resolves the given sender id through the sender id database.
     *
     * @param senderId senderID
     * @return resolved senderId, or null if the given one is empty
     */
    public String resolveSenderId (String senderId) {
        // Null or empty input returns null without touching the database. Otherwise the result is
        // the sender id database's registration token for that id.
        if(TextUtils.isEmpty(senderId)){
            return null;
        }
        return OMAApplication.getInstance().getSenderIdDatabase().getRegistrationToken(senderId);
    }

    public String getRegisteredSenderIds() {
        // Returns an empty string, not null, when nothing is stored.
        return getPreferences().getString("registeredSenderIds", "");
    }

    public void ensureReceiversRegistered() {
        if (!receiversRegistered) {
            registerReceivers();
            receiversRegistered = true;
        }
    }

    /**
     * Starts the FCM registration service for the given sender id.
     * @param senderId
     */
    public void startRegistrationService(String senderId) {
        // The service receives the sender id as the "senderId" extra.
        Intent intent = new RegistrationServiceIntent(context, senderId);
        context.startService(intent);
    }

    public void removeListener(RegistrationListener listener) {
        if (listener != null) {
            synchronized (this) {
                listeners.remove(listener);
            }
        }
    }
}
