/*
 * Turns an IDCS push or pull message into an OMANotification and then routes it by channel and
 * enrollment state. createNotification reads the "data" entry of the message map, which sits one
 * level deeper when notificationType is PULL. It drops the message when its device id has no live
 * account or a required field is missing or invalid, and it tags each result with context id PULL
 * or PUSH. onNotificationReceived branches on that context id: pull notifications are only
 * recorded, push ones for enrolled accounts are deduplicated against the store by request id and
 * shown, and push ones for accounts not yet enrolled are treated as channel validation and
 * answered with an enrollment task.
 */
package oracle.idm.mobile.authenticator.notification;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.text.MessageFormat;
import java.util.Map;

import logging.AppLogger;
import notification.push.NotificationHandler;
import notification.push.PushEnrollTask;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import notification.db.NotificationStore;

import org.json.JSONException;
import org.json.JSONObject;

public class IdcsNotificationHandler extends NotificationHandler
{
	private static final String TAG = IdcsNotificationHandler.class.getSimpleName();

	public IdcsNotificationHandler(Context context)
	{
		super(context);
	}

	/**
	 * Every rejected message yields null rather than an exception, so callers such as the pull
	 * parser must check the result; the message argument itself is never read.
	 */
	@Override
	public OMANotification createNotification(String message, Map<String, String> data)
	{
		OMANotification omaNotification = new OMANotification(OMANotification.ServerType.IDCS);
		{
			JSONObject jsonData = null;
			String dataString = data.get("data");
			String notificationType = data.get("notificationType");
			Log.d(TAG, "notificationType is " + notificationType);
			if (dataString != null)
			{
				Log.v(TAG,"dataString is :" + dataString);
				try
				{
                    // A PULL payload is an object whose "data" member holds the fields, e.g.
                    // {"data":{"txnId":...}}, while an absent or other type treats the string
                    // itself as the fields object.
                    if (notificationType == null || !notificationType.equalsIgnoreCase("PULL")) {
						jsonData = new JSONObject(dataString);
					}
					else {
						JSONObject jsonObject = new JSONObject(dataString);
						jsonData = jsonObject.getJSONObject("data");
					}

					// getString throws JSONException when deviceId is absent, and the catch below
					// turns that into a null result; a device id reported as free means the
					// message is ignored.
					if (OMAApplication.getInstance().getAccountDatabase().isDeviceIdFree(
							jsonData.getString("deviceId")))
					{
						Log.d(TAG, "account either marked for deletion or does not exist.");
						return null;
					}
					// Title is optional (optString gives "" when absent), but the requestScenario
					// read next must name a TransactionType constant exactly, or valueOf throws
					// IllegalArgumentException and the catch returns null.
					omaNotification.setTitle(jsonData.optString("title"));

					// TxnType
					omaNotification.setTransactionType(OMANotification.TransactionType.valueOf(
							jsonData.getString("requestScenario")));

					// txnId, deviceId and expiryTime are required; a missing or non-numeric one
					// throws JSONException and the message is dropped, whereas
					// additionalAttributes below is optional.
					omaNotification.setRequestId(jsonData.getString("txnId"));
					omaNotification.setDeviceId(jsonData.getString("deviceId"));
					omaNotification.setExpiryDuration(jsonData.getLong("expiryTime"));

					// Body From different attributes
					JSONObject additionalAttributesJson =
							jsonData.optJSONObject("additionalAttributes");
					// Only LOGIN reads individual fields out of additionalAttributes and builds a
					// localized body; when that object is missing, a login notification gets no
					// body and no received time.
					if (omaNotification.getTransactionType()
							== OMANotification.TransactionType.LOGIN)
					{
						if (additionalAttributesJson != null)
						{
							omaNotification.setIpAddress(additionalAttributesJson.optString("ipAddress"));
							omaNotification.setUsername(additionalAttributesJson.optString("userName"));
							omaNotification.setResource(additionalAttributesJson.optString("resourceName"));
							omaNotification.setLocation(additionalAttributesJson.optString("location"));
							omaNotification.setBrowser(additionalAttributesJson.optString("browser"));
							omaNotification.setTenantName(additionalAttributesJson.optString("tenantName"));
							omaNotification.setDomainName(additionalAttributesJson.optString("domainName"));
							// Only the exact lowercase string "true" enables number matching, so
							// "TRUE" or an absent key gives false.
							omaNotification.setNumberMatchingEnabled((additionalAttributesJson.optString(
									"isNumberMatchingEnabled", "false")).equals("true"));
							omaNotification.setReceivedTime(additionalAttributesJson.optLong("time"));
							omaNotification.setNumberMatchOptions(additionalAttributesJson.optJSONArray("numberMatch"));
							omaNotification.setLoginUrl(additionalAttributesJson.optString("loginURL"));
							String body;
							// Without a resource name the user-only template is filled with the
							// username; otherwise MessageFormat fills the app template with the
							// resource as argument 0 and the username as argument 1.
							if (TextUtils.isEmpty(omaNotification.getResource())) {
								body = context.getString(R.string.body_template_approval_user_login,
										omaNotification.getUsername());
							}
							else {
								body = MessageFormat.format(context.getString(R.string.body_app_template_approval_user_login), omaNotification.getResource(),
										omaNotification.getUsername());
							}
							omaNotification.setBody(body);
						}
					}
					else
					{
						// Other transaction types keep the raw attributes object, stamp the local
						// receive time instead of a server time, and take the body text straight
						// from the payload.
						omaNotification.setAdditionalAttributes(additionalAttributesJson);
						omaNotification.setReceivedTime(System.currentTimeMillis());
						String body	=  jsonData.optString("body");
						omaNotification.setBody(body);
					}
				}
				catch (JSONException | IllegalArgumentException e)
				{
					AppLogger.error(TAG, e.getMessage(), e);
					return null;
				}
				// onNotificationReceived branches on the context id set here, so every non-null
				// result carries either PULL or PUSH.
				if (notificationType != null && notificationType.equalsIgnoreCase("PULL")){
					Log.v(TAG,"setting notification type as PULL");
					omaNotification.setContextId("PULL");
				}
				else {
					omaNotification.setContextId("PUSH");
				}
			}
			else
			{
				Log.e(TAG, "dataBundle = null");
				return null;
			}
		}
		return omaNotification;
	}

    /**
     * Expects a notification built by createNotification, because the context id is read below
     * without a null check.
     */
    @Override
	public void onNotificationReceived(OMANotification omaNotification)
	{
		MFAAccount account = OMAApplication.getInstance().getAccountDatabase().getAccountByDeviceId(omaNotification.getDeviceId());
		// With no account for the device id the notification is dropped without being stored.
		if (account == null)
		{
			AppLogger.warn(TAG, "Notification is received for an account which is either deleted at client side or not enrolled properly");
			return;
		}
		Log.d(TAG, "AccountName=" + account.getName());
		omaNotification.setAccountName(account.getName());
		Log.v(TAG,"notification.getNotificationType()" + omaNotification.getContextId());
        // Pull notifications are recorded but neither counted nor shown here; PullNotificationTask
        // publishes them through its callback instead.
        if (omaNotification.getContextId().equalsIgnoreCase("PULL")){
			recordNotificationStatus(omaNotification);
		}
		else if (account.getPushEnrollmentStatus()
				== OMAConstants.EnrollmentStatus.ENROLLED)
		{
			NotificationStore notificationStore = OMAApplication.getInstance().getNotificationStore();
			OMANotification savedNotification = notificationStore.getByPayloadReqId(omaNotification.getRequestId());
			// Deduplication by request id: a pending stored copy is merged with this one, an
			// unseen id is stored fresh, and a copy that is no longer pending makes the push a
			// no-op.
			if (savedNotification != null && savedNotification.getStatus
					().equals(
							OMAConstants.NotificationStatus.PENDING))
			{
				// Notification with same Id received from pull and push. So, it is marked as received from both.
				omaNotification.setNotificationId(savedNotification.getNotificationId());
				// Reusing the stored id makes updateType target the existing row, and the
				// notification shown below carries that same id.
				omaNotification.setContextId("PUSH+PULL");
				notificationStore
						.updateType(omaNotification.getNotificationId(),
								"PUSH+PULL");
			}
			else if (savedNotification == null)
			{
				recordNotificationStatus(omaNotification);
			}
			else
			{
				// Notification already handled. So, skipping it.
				return;
			}

			// The pending count is read after the store changes above, so it reflects them.
			int notificationCount = notificationStore.countPending();
			updateNotificationCount(notificationCount);
			showNotification(omaNotification, null);
		}
		else
		{
			AppLogger.info(TAG, "Notification received for push channel validation");
			// For an account not yet enrolled, any push counts as channel validation: it is
			// recorded as ENROLLMENT and answered with ACCEPTED, and nothing is shown.
			omaNotification.setTransactionType(OMANotification.TransactionType.ENROLLMENT);
			int notificationId = recordNotificationStatus(omaNotification);
			if (notificationId == -1)
			{
				// notification exists
				return;
			}
			// Reached only for a newly recorded notification, so a duplicate validation push does
			// not start a second enrollment request.
			new PushEnrollTask(
					context, omaNotification,
					OMAConstants.AuthScenario.ENROLLMENT,
					OMAConstants.NotificationStatus.ACCEPTED, "", null, null)
					.execute(new Void[0]);
		}
	}
}
