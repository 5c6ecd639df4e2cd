/*
 * Base for handlers that turn incoming push data into OMANotification objects and show them.
 * Subclasses supply createNotification and onNotificationReceived. The shared helpers store a
 * notification to get its id, post it as a system notification on the "login" channel with Allow
 * and Deny actions that open the details screen, and broadcast an updated count inside the app.
 * The id that recordNotificationStatus assigns is the one showNotification uses for the system
 * notification and its pending intents.
 */
package notification.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Map;

import android.support.v4.content.LocalBroadcastManager;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.authenticator.notification.OMANotification;
import oracle.idm.mobile.authenticator.ui.NotificationDetailsActivity;
import notification.db.NotificationStore;

public abstract class NotificationHandler {

    /**
     * Every helper uses this for resources, system services and intents, and it is kept for the
     * handler's lifetime.
     */
    protected Context context;

    public NotificationHandler(Context context){
        this.context = context;
    }

    public abstract OMANotification createNotification(String title, Map<String,String>attribMap);

    public abstract void onNotificationReceived(OMANotification notification);

    /**
     * Registers the "login" channel that showNotification posts to, so the two ids must stay
     * equal. Before 8.0 channels do not exist, so nothing happens. Creating a channel that already
     * exists adds no second one; the platform keeps it and updates its name and description.
     */
    public static void createNotificationChannel(Context context) {
        // Initializing Channel for Android version 8 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.s_notificationappname);
            String description = context.getString(R.string.notification_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("login", name, importance);
            mChannel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Builds and posts one heads-up notification. The same notification and account extras are
     * carried by three intents that differ only in action (SHOW, ALLOW, DENIED), so the details
     * activity can tell a tap on the body from a button press.
     */
    protected void showNotification(OMANotification notification, UserAccount account) {
        Intent detailsIntent = new Intent();
        detailsIntent.setClassName(context, NotificationDetailsActivity.class.getName());
        detailsIntent.setAction("oracle.idm.mobile.authenticator.ui.notification.action.SHOW");
        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        detailsIntent.putExtra("notification", notification);
        detailsIntent.putExtra("account", account);

        int flags;
        // FLAG_IMMUTABLE exists only from API 23, hence the version check. FLAG_UPDATE_CURRENT
        // makes a repeated post with the same id replace the extras of the earlier pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        //Pending intent for rich notification
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                notification.getNotificationId(),
                detailsIntent,
                flags
        );

        // Pending Intent Approve
        Intent intentApprove = new Intent(detailsIntent);
        // All three pending intents use the notification id as request code, and they stay
        // distinct only because their actions differ. Extras are not part of a pending intent's
        // identity, so two of them with the same action would collapse into one.
        intentApprove.setAction("oracle.idm.mobile.authenticator.ui.notification.action.ALLOW");
        PendingIntent allowPendingIntent = PendingIntent.getActivity(
                context,
                notification.getNotificationId(),
                intentApprove,
                flags
        );

        NotificationCompat.Action allowAction =
                new NotificationCompat.Action.Builder(R.drawable.ic_done,
                        context.getString(R.string.allow), allowPendingIntent)
                        .build();

        // Pending Intent Deny
        Intent intentDeny = new Intent(detailsIntent);
        intentDeny.setAction("oracle.idm.mobile.authenticator.ui.notification.action.DENIED");
        PendingIntent deniedPendingIntent = PendingIntent.getActivity(
                context,
                notification.getNotificationId(),
                intentDeny,
                flags
        );

        NotificationCompat.Action denyAction =
                new NotificationCompat.Action.Builder(R.drawable.ic_block,
                        context.getString(R.string.deny), deniedPendingIntent)
                        .build();

        // Copies of the two phone actions are attached to the wearable extender so a watch shows
        // the same Allow and Deny buttons.
        NotificationCompat.Action wearableAllowAction =
                new NotificationCompat.Action.Builder(allowAction)
                        .build();
        NotificationCompat.Action wearableDenyAction =
                new NotificationCompat.Action.Builder(denyAction)
                        .build();

        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender()
                        .addAction(wearableAllowAction)
                        .addAction(wearableDenyAction);
        wearableExtender.setBackground(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher));

        NotificationCompat.BigTextStyle style =
                new NotificationCompat.BigTextStyle().bigText(notification.getBody());
        // The ticker uses the success message formatted with the application name, not the
        // notification body.
        String authResText = context.getString(R.string.authentication_successful_message,
                context.getString(R.string.application_name));
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "login")
                        .setSmallIcon(R.drawable.ic_stat_omanotif)
                        .setContentTitle(notification.getTitle())
                        .setContentText(notification.getBody())
                        .setWhen(notification.getReceivedTime())
                        .setTicker(authResText)
                        .setStyle(style);
        builder.setContentIntent(pendingIntent)
                .addAction(allowAction)
                .addAction(denyAction)
                .extend(wearableExtender);
        // Priority only matters before 8.0, where the channel importance does not apply. Private
        // visibility hides the content on a secure lock screen.
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setColor(Color.RED);

        Notification notif = builder.build();
        notif.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        // This assignment replaces any flags the builder set, leaving exactly auto-cancel (removed
        // when tapped) and show-lights.
        notif.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting again with the same id updates the existing entry instead of adding a second
        // one.
        notificationManager.notify(
                notification.getNotificationId() /* ID of the notification */,
                notif);
    }

    /**
     * The count goes out as a local broadcast, so only receivers registered in this process
     * through LocalBroadcastManager for this action see it.
     */
    protected void updateNotificationCount(int notifCount) {
        Intent intent = new Intent("oracle.idm.mobile.authenticator.ACTION_UPDATE_NOTIFICATION_COUNT");
        intent.putExtra("NotificationCount", notifCount);
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(context);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Inserts the notification into the app's store, writes the returned id back onto the same
     * object and returns it. Callers holding the object therefore see the new id.
     */
    public int recordNotificationStatus(OMANotification notification) {
        NotificationStore sessionStore = OMAApplication.getInstance().getNotificationStore();
        int id = sessionStore.insert(notification);
        notification.setNotificationId(id);
        return id;
    }
}
