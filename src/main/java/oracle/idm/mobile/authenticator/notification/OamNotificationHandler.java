/*
 * Builds an OMANotification from an OAM push message whose details arrive AES-CBC encrypted, then
 * stores and shows it. createNotification sets the timing, title, a generic body and the encrypted
 * payload, and decrypts right away only when the active local authenticator reports the user as
 * authenticated; otherwise it returns the notification still encrypted. decryptNotification tries
 * each OAM notification account's key and IV until one works, fills user, request, resource and IP
 * fields from the plain text, and remembers that account in matchedAccount. onNotificationReceived
 * passes matchedAccount to showNotification, so it depends on a decryption having run earlier on
 * the same handler instance.
 */
package oracle.idm.mobile.authenticator.notification;

import android.content.Context;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;
import java.util.Map;

import app.localauth.LocalAuthCrypto;
import notification.push.NotificationHandler;
import oracle.idm.mobile.auth.local.OMAuthenticationManagerException;
import oracle.idm.mobile.auth.local.OMDefaultAuthenticator;
import oracle.idm.mobile.auth.local.LocalAuthenticator;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.account.OAMAccount;
import oracle.idm.mobile.crypto.CryptoException;
import notification.db.NotificationStore;

public class OamNotificationHandler extends NotificationHandler
{
	private static final String TAG = OamNotificationHandler.class.getSimpleName();
	/**
	 * Set only by a successful decryptNotification and never cleared, so it holds the account of
	 * the most recently decrypted payload on this instance, or null if none has been decrypted.
	 */
	private OAMAccount matchedAccount;

	public OamNotificationHandler(Context context)
	{
		super(context);
	}

	/**
	 * Returns null only when decryption was attempted and no account's key fits; an
	 * unauthenticated user or a failing local authenticator still yields a notification, with its
	 * encrypted payload kept.
	 */
	@Override
	public OMANotification createNotification(String message, Map<String, String> data)
	{
		OMANotification omaNotification = new OMANotification(OMANotification.ServerType.OAM);

		// check if the client clock is lagging the server clock
		String serverTime = data.get("aD");
		// A missing or non-numeric "aD" counts as sent now.
		long receivedSentTime = serverTime != null && serverTime.matches("\\d+") ? Long.parseLong(serverTime) : System.currentTimeMillis();
		long currentTime = System.currentTimeMillis();
		// A server clock ahead of the device would give a received time in the future; e.g. an aD
		// of now plus 5000 ms becomes now minus 300 ms, just before the device clock.
		if (receivedSentTime > currentTime) {
			Log.d(TAG, "Server time is greater than the device time. Hence resetting the notification time as device time - 300ms.");
			receivedSentTime = currentTime - 300;
		}

		omaNotification.setReceivedTime(receivedSentTime);

		// Expiry is fixed at 60000 ms, one minute, whatever the payload says.
		omaNotification.setExpiryDuration(60000);

		String notificationTypeName = data.get("tT");
		omaNotification.setTitle(notificationTypeName);
		omaNotification.setTransactionType(OMANotification.TransactionType.LOGIN);
		String encryptedData = data.get("eP");
		Log.d(TAG, "encryptedData: " + encryptedData);
		omaNotification.setOamEncryptedPayload(encryptedData);
		// This generic body is replaced by the resource and username text once decryptNotification
		// succeeds.
		omaNotification.setBody(context.getString(R.string.body_template_login_request, context.getString(R.string.login_title)));

		LocalAuthCrypto localAuth = new LocalAuthCrypto(context);
		try
		{
			LocalAuthenticator authenticator = localAuth.getActiveAuthenticator();
			if (authenticator instanceof OMDefaultAuthenticator)
			{
				// The default authenticator goes through ensureLocalAuth before its authenticated
				// state is read; other authenticator types are checked as they are.
				LocalAuthCrypto.ensureLocalAuth(context, (OMDefaultAuthenticator) authenticator);
			}
			if (authenticator.isAuthenticated() == false)
			{
				Log.d(TAG, "User is not authenticated. So, notification payload will be decrypted later after authentication.");
				return omaNotification;
			}
		}
		catch (OMAuthenticationManagerException ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
			return omaNotification;
		}

		try
		{
			decryptNotification(omaNotification);
		}
		catch (NotificationAccountMissingException e)
		{
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
		Log.d(TAG, "notification created: " + omaNotification.toString());
		return omaNotification;

	}

	@Override
	public void onNotificationReceived(OMANotification notification)
	{
		// Records, refreshes the pending count, then shows; the notification is shown with
		// matchedAccount from this instance's last successful decryption, which may be null if
		// none has run.
		recordNotificationStatus(notification);
		int notificationCount = OMAApplication.getInstance().getNotificationStore().countPending();
		updateNotificationCount(notificationCount);
		showNotification(notification, matchedAccount);
	}

	/*
		 * Decrypts the notification payload with the present OAM accounts
		 * and fills in the notification fields from the decrypted payload.
		 */
	public void decryptNotification(OMANotification omaNotification) throws
			NotificationAccountMissingException
	{
		String decryptedPayload = null;
		// A CryptoException only means this account's key and IV did not fit, so the loop logs it
		// and tries the next account; the first non-null result wins.
		for (OAMAccount account : OMAApplication.getInstance().getAccountDatabase().getOAMNotificationAccounts())
		{
			try
			{
				decryptedPayload = LocalAuthCrypto
						.decryptAesCbc(context, omaNotification.getOamEncryptedPayload(), account.getEncryptionKey(), account
								.getEncryptionIv());
			}
			catch (CryptoException e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
			Log.d(TAG, "decryptedData: " + decryptedPayload);
			if (decryptedPayload != null)
			{
				matchedAccount = account;
				Log.d(TAG, "notification account: " + matchedAccount.getName());
				break;
			}
		}

		// An empty account list and a payload that no account can decrypt both leave
		// decryptedPayload null.
		if (decryptedPayload == null)
		{
			throw new NotificationAccountMissingException(
					"Notification payload cannot be decrypted with present accounts");
		}

		/* decryptedData is in the form
				   "u:<user name>,rId:<request id>,pR:<resource name>,iP:<ip address>"
				*/
		omaNotification.setOamEncryptedPayload(null); // encrypted payload is no longer needed

		String[] keyValuePairs = decryptedPayload.split(",");
		for (String keyValString : keyValuePairs)
		{
			Log.d(TAG, "keyValString: " + keyValString);
			// Only the first ':' separates key and value, so a value such as an IPv6 address or a
			// URL keeps its own ':'; a pair without ':' is skipped and unknown keys are ignored.
			String[] keyValArray = keyValString.split(":", 2);
			if (keyValArray.length != 2)
			{
				Log.e(TAG, "Incorrect payload sent from the server");
				continue;
			}

			String attribute = keyValArray[0];
			String value = keyValArray[1];
			if (attribute.equalsIgnoreCase("u"))
			{
				Log.d(TAG, "username in notification payload: " + value);
				omaNotification.setUsername(value);
			}
			else if (attribute.equalsIgnoreCase("rId"))
			{
				omaNotification.setRequestId(value);
			}
			else if (attribute.equalsIgnoreCase("pR"))
			{
				omaNotification.setResource(value);
			}
			else if (attribute.equalsIgnoreCase("iP"))
			{
				omaNotification.setIpAddress(value);
			}
		}
		// An absent u or pR key leaves that MessageFormat argument null.
		String body = MessageFormat
				.format(context.getString(R.string.body_app_template_approval_user_login),
						omaNotification.getResource(),
						omaNotification.getUsername());
		omaNotification.setBody(body);
		// Account and company names come from the matched account, not from the payload.
		omaNotification.setAccountName(matchedAccount.getName());
		omaNotification.setCompanyName(matchedAccount.getServiceName());
	}

	public void updateNotification(int notificationId,
			OMANotification notification)
	{
		// Writes the notification's current fields to the stored entry with the given id through
		// the application-wide NotificationStore.
		NotificationStore notificationStore = OMAApplication.getInstance().getNotificationStore();
		notificationStore.updateDetails(notificationId, notification);
	}

}
