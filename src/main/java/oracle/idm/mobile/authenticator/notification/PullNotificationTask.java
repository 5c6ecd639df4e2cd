/*
 * Polls the server on a background thread for each given account's pending notifications and hands
 * new ones to IdcsNotificationHandler. doInBackground sends one signed request per account to the
 * login URL plus the pending-notifications API path and device id, and it parses successful
 * responses through parseNotifications. It switches pull off in the account's stored policy when
 * the server answers 405, or 404 carrying code AUTH-1014, and turns other failures into an
 * exception. Results reach the caller through publishProgress, which onProgressUpdate packs into a
 * map for callback.onTaskResult, and onPostExecute calls onTaskComplete before clearing
 * PullNotificationManager's pull-in-progress flag.
 */
package oracle.idm.mobile.authenticator.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.AppLogger;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.ConnectionService;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.configuration.KeyStoreManager;
import oracle.idm.mobile.authenticator.policy.Policy;
import oracle.idm.mobile.authenticator.policy.PolicyParser;
import oracle.idm.mobile.connection.ConnectionResult;
import notification.db.NotificationStore;
import callback.TaskCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  PullNotificationTask extends AsyncTask<Object, Object, Object>
{
	private static final String TAG = PullNotificationTask.class.getSimpleName();

	private Context context;
	private List<MFAAccount> accounts;
	/**
	 * onTaskResult receives at most one map per account, and onTaskComplete receives a single call
	 * with two nulls after all accounts are done.
	 */
	private TaskCallback<Void,Map<String,Object>> callback;

	PullNotificationTask(Context context,List<MFAAccount>accounts,TaskCallback<Void,Map<String,Object>> callback)
	{
		this.context = context;
		// The list is kept by reference and iterated in doInBackground, so it must not change
		// while the task runs.
		this.accounts = accounts;
		this.callback = callback;
	}

	/**
	 * Returns null for an empty response or a missing pendingNotifications array, and otherwise
	 * the notifications not seen before, each of which is also recorded through
	 * onNotificationReceived.
	 */
	private List<OMANotification> parseNotifications(String serverResponse)
	{
		Log.v(TAG,"parseNotification" + serverResponse);
		// Notifications parsed before a JSON error are still returned.
		List<OMANotification> omaNotifications = null;
		if (serverResponse.isEmpty())
			return null;

		try
		{
			JSONObject responseJson = new JSONObject(serverResponse);
			JSONArray notificationsJson = responseJson.optJSONArray("pendingNotifications");
			if (notificationsJson == null)
				return null;

			IdcsNotificationHandler idcsNotificationHandler = new IdcsNotificationHandler(context);
			omaNotifications = new ArrayList<OMANotification>();
			for (int i = 0; i < notificationsJson.length(); i++)
			{
				String data = notificationsJson.getJSONObject(i).getString("data");
				Map<String, String> messageData = new HashMap<>();
				messageData.put("data", data);
				// The PULL type makes createNotification read the fields from the nested data
				// object and tag the result with context id PULL.
				messageData.put("notificationType","PULL");
				OMANotification omaNotification = idcsNotificationHandler.createNotification(null,messageData);
				if (omaNotification == null)
				{
					AppLogger.warn(TAG, "Notification could not be parsed as required fields were absent.");
					continue;
				}
				else {
					NotificationStore notificationStore = OMAApplication.getInstance().getNotificationStore();
					OMANotification savedNotification = notificationStore.getByPayloadReqId(omaNotification.getRequestId());

					// A request id already in the store means the push arrived first; a still
					// pending push entry is relabelled to show both channels, and the duplicate is
					// never returned.
					if(savedNotification != null)
					{
						// Notification already received. So, skipping it.
						if("PUSH".equalsIgnoreCase(savedNotification.getContextId())
								&& savedNotification.getStatus() == OMAConstants.NotificationStatus.PENDING)
						{
							notificationStore.updateType(savedNotification.getNotificationId(), "PULL+PUSH");
						}
					}
					else{
						// Only unseen notifications are returned and recorded, so pulling the same
						// pending request again adds nothing.
						omaNotifications.add(omaNotification);
						idcsNotificationHandler.onNotificationReceived(omaNotification);
					}
				}
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
		return omaNotifications;
	}

	/**
	 * Re-parses the stored policy JSON, clears pullEnabled and saves both the JSON text and the
	 * parsed policy for the device; a JSONException propagates to doInBackground, which reports it
	 * as the error.
	 */
	private void disablePull(MFAAccount mfaAccount) throws JSONException {
		String policyPayload = mfaAccount.getPolicyJson();
		PolicyParser parser = new PolicyParser(policyPayload);
		Policy policy = parser.parse();
		Policy.NotificationSettings settings = policy.getNotificationSettings();
		settings.pullEnabled = false;
		policy.setNotificationSettings(settings);
		OMAApplication.getInstance().getAccountDatabase().updatePoliciesForDevice(mfaAccount.getDeviceId(),policy.toJson().toString(),policy);
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		Log.v(TAG,"PullNotificationTask doInBackground");
		NotificationStore notificationStore = OMAApplication.getInstance().getNotificationStore();

		// Each account is handled on its own, and its errors are reported without stopping the
		// loop, except that a malformed URL throws IllegalStateException out of the whole task.
		for(MFAAccount mfaAccount : accounts)
		{
			List<OMANotification> omaNotifications = null;
			Exception e = null;

			String deviceId = mfaAccount.getDeviceId();
			String loginURL = mfaAccount.getLoginUrl();
			String requestSigningAlgorithm = mfaAccount.getRequestSigningAlgorithm();
			String tenantName = mfaAccount.getIssuer();

			Log.v(TAG,"login URL is " + loginURL);

			// The URL is loginURL, then the API name, then "/" and the device id, joined with no
			// separator between the first two.
			StringBuilder notificationURL = new StringBuilder(loginURL);
			notificationURL.append(MFAUtility.MFAAPIName.PENDING_NOTIFICATIONS.getAPIName());
			notificationURL.append("/");
			notificationURL.append(deviceId);

			URL url;
			try
			{
				url = new URL(notificationURL.toString());
			}
			catch (MalformedURLException e1)
			{
				throw new IllegalStateException(e1.getMessage(), e1);
			}
			ConnectionService connectionService = OMAApplication.getInstance().getConnectionService();

			ConnectionResult connectionResult = null;
			try
			{
				// The signing key pair is looked up under the alias formed by the device id
				// followed by BASE.
				connectionResult = connectionService.fetch(url,
						MFAUtility
								.buildSignedHeaders(tenantName, requestSigningAlgorithm, deviceId, "",
										KeyStoreManager.getInstance().getKeyPair(deviceId + "BASE")));
				// Integer division groups codes by class: 200 and 204 both give 2, and 503 gives
				// 5.
				if (connectionResult.getStatusCode() / 100 == 2)
				{
					String response = connectionResult.getResponseString();
					Log.v(TAG,"Response is " + response);
					omaNotifications = parseNotifications(response);
				}
				else if(connectionResult.getStatusCode() == HttpURLConnection.HTTP_BAD_METHOD){
					disablePull(mfaAccount);
				}
				else if(connectionResult.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					String errorMessage = connectionResult.getResponseString();
					if(!TextUtils.isEmpty(errorMessage)){

						JSONObject errorjson = new JSONObject(errorMessage);
						JSONArray jsonArray = errorjson.getJSONArray("errors");

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							String code = jsonObject.getString("code");

							if(code.equals("AUTH-1014")){
								disablePull(mfaAccount);
							}
						}

					}

				}

				else if (connectionResult.getStatusCode() / 100 == 5)
				{
					// Server errors keep the response message, and every remaining code, such as
					// 3xx or other 4xx, becomes a generic internal error.
					e = new OMMobileSecurityException(OMErrorCode.SERVER_RETURNED_ERROR,
							connectionResult.getResponseMessage());
				}
				else
				{
					e = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR);
				}
			}
			catch (OMMobileSecurityException | JSONException e1)
			{
				e = e1;
				Log.e(TAG, e.getMessage(), e);
			}
			// Progress is published when new notifications exist, carrying just the first of them,
			// or when the pull failed, so the error is passed on.
			boolean hasNew = omaNotifications != null && omaNotifications.size() > 0;
			if (hasNew || e != null)
			{
				int notificationCount = notificationStore.countPending();
				// The pending count is read after parseNotifications has recorded any new entries,
				// so it reflects them.
				publishProgress(hasNew ? omaNotifications.get(0) : null, notificationCount, e);
			}

		}
		return null;
	}

	@Override
	protected void onPostExecute(Object o)
	{
		super.onPostExecute(o);
		// The callback runs before the flag is cleared, so pull still reads as in progress while
		// onTaskComplete executes.
		callback.onTaskComplete(null,null);
		PullNotificationManager.getInstance().setPullInProgress(false);
	}

	@Override
	protected void onProgressUpdate(Object[] values)
	{
		// The three publishProgress values map in order to these keys; the notification or the
		// exception may be null.
		Map<String,Object> result = new HashMap<>();
		result.put("NotificationToBeShown",values[0]);
		result.put("NotificationCount",values[1]);
		result.put("Exception",values[2]);
		callback.onTaskResult(result);
	}
}
