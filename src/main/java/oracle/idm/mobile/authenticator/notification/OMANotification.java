/*
 * Holds the fields of one push notification and carries them across Android Parcels so it can be
 * passed between components. Callers build it with the server type, which also starts an empty
 * number-match list, and then fill the rest through setters. writeToParcel and the Parcel
 * constructor must keep the same field order, because a Parcel stores values with no names. Null
 * enums go out as an empty string, the boolean as the text "true" or "false", and the number-match
 * options and extra attributes as JSON text that is parsed again on read.
 */
package oracle.idm.mobile.authenticator.notification;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Objects;

import oracle.idm.mobile.authenticator.OMAConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A data holder for notification content
 */
public class OMANotification implements Parcelable{

    private static final String TAG = OMANotification.class.getSimpleName();
    private ServerType serverType; // IDCS or OAM
    private String username;
    private String ipAddress;
    /**
     * Starts as PENDING. It must stay non-null, because writeToParcel writes status.name() and the
     * Parcel constructor passes the value read back to valueOf.
     */
    private OMAConstants.NotificationStatus status = OMAConstants.NotificationStatus.PENDING;
    private long receivedTime; // Time
    private String resource;
    private String accountName; // Enrolled account name
    private int notificationId; // Unique identifier of a notification
    private String requestId;
    private String title;
    private String body;
    private String deviceId;
    private TransactionType transactionType;
    private long expiryDuration; // How long this notification is valid for
    private String sound;
    private String companyName;
    private String tenantName;
    private String domainName;
    private boolean numberMatchingEnabled; // Denotes if numberMatching is required in transaction
    private String loginUrl;
    private String location;
    private String browser;
    private String oamEncryptedPayload;
    private String contextId;
    /**
     * The public constructor and setNumberMatchOptions always leave a list here. From a Parcel it
     * stays null if the stored text is empty or is not valid JSON.
     */
    private ArrayList<Integer> numberMatchOptions;
    /**
     * Null until it is set. It is written to the Parcel as its JSON text, or as "" when null, and
     * the reader turns "" back into null.
     */
    private JSONObject additionalAttributes;

    // Creator
    public static final Parcelable.Creator<OMANotification> CREATOR = new Parcelable.Creator<OMANotification>() {
        public OMANotification createFromParcel(Parcel in) {
            return new OMANotification(in);
        }

        public OMANotification[] newArray(int size) {
            return new OMANotification[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. An empty enum string is skipped rather than
     * passed to valueOf, which would throw on "", so the field stays null. A JSON error in the
     * options or attributes is logged and leaves that field null, but its string has already been
     * read, so the fields after it still line up.
     */
    protected OMANotification(Parcel in) {
        String enumString = in.readString();
        if (!TextUtils.isEmpty(enumString)) {
            serverType = ServerType.valueOf(enumString);
        }
        body = in.readString();
        deviceId = in.readString();
        enumString = in.readString();
        if (!TextUtils.isEmpty(enumString)) {
            transactionType = TransactionType.valueOf(enumString);
        }
        expiryDuration = in.readLong();
        sound = in.readString();
        companyName = in.readString();
        location = in.readString();
        browser = in.readString();
        tenantName = in.readString();
        domainName = in.readString();
        // The flag arrives as text. Any value other than "true", including null, reads as false.
        numberMatchingEnabled = Objects.equals(in.readString(), "true");
        loginUrl = in.readString();
        username = in.readString();
        ipAddress = in.readString();
        receivedTime = in.readLong();
        resource = in.readString();
        accountName = in.readString();
        notificationId = in.readInt();
        requestId = in.readString();
        title = in.readString();
        oamEncryptedPayload = in.readString();
        try {
            String tempJsonString = in.readString();
            if (!TextUtils.isEmpty(tempJsonString)) {
                JSONArray tempJsonArray = new JSONArray(tempJsonString);
                // For example, the text "[3,7,12]" becomes the list 3, 7, 12.
                numberMatchOptions = parseNumberMatchOptions(tempJsonArray);
            }
        } catch (JSONException jsone) {
            Log.e(TAG, jsone.getMessage(), jsone);
        }
        try {
            String tempJsonString = in.readString();
            if (!TextUtils.isEmpty(tempJsonString)) {
                additionalAttributes = new JSONObject(tempJsonString);
            }
        } catch (JSONException jsone) {
            Log.e(TAG, jsone.getMessage(), jsone);
        }
        contextId = in.readString();
        // writeToParcel always writes a constant name here. A name that matches no constant would
        // make valueOf throw IllegalArgumentException.
        status = OMAConstants.NotificationStatus.valueOf(in.readString());
    }

    /**
     * Starts with an empty options list, so toString and writeToParcel can serialize it before any
     * options are set.
     */
    public OMANotification(ServerType server) {
        this.serverType = server;
        numberMatchOptions = new ArrayList<>();
    }

    /**
     * Puts each entry into a JSON array and returns its text. For example, the list 12, 45, 78
     * gives "[12,45,78]", and an empty list gives "[]".
     */
    private String serializeNumberMatchOptions(ArrayList<Integer> options) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < options.size(); i++) {
            jsonArray.put(options.get(i));
        }
        return jsonArray.toString();
    }

    /**
     * Copies each element that getInt can read as an int. An element that fails is logged and
     * skipped, so ["4","x",9] becomes 4, 9, because org.json turns the numeric string "4" into a
     * number. A null array gives an empty list, not null.
     */
    private ArrayList<Integer> parseNumberMatchOptions(JSONArray numJsonArray) {
        ArrayList<Integer> options = new ArrayList<>();
        if (numJsonArray != null) {
            for (int i = 0; i < numJsonArray.length(); i++) {
                try {
                    options.add(numJsonArray.getInt(i));
                } catch (Exception e) {
                    Log.w(TAG, "unable to add integer to ArrayList");
                }
            }
        }
        return options;
    }

    /**
     * Writes argument.toString(), or "" for null, so the reader can treat an empty string as no
     * value.
     */
    private void writeObjectString (Parcel dest, Object argument){
        if (argument != null) {
            dest.writeString(argument.toString());
        } else {
            dest.writeString("");
        }
    }

    public void setAccountName(String name){
        accountName = name;
    }

    public void setAdditionalAttributes(JSONObject jsonObject){
        this.additionalAttributes = jsonObject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public void setCompanyName(String company) {
        this.companyName = company;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDomainName(String domain) {
        this.domainName = domain;
    }

    public void setExpiryDuration(long expiry) {
        expiryDuration = expiry;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setIpAddress(String address) {
        ipAddress = address;
    }

    public void setNumberMatchingEnabled(boolean numberMatch) {
        numberMatchingEnabled = numberMatch;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLoginUrl(String url) {
        loginUrl = url;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    /**
     * Replaces the list with a new one parsed from the JSON array, dropping entries that are not
     * ints. A null argument leaves an empty list.
     */
    public void setNumberMatchOptions(JSONArray numberMatchOptions) {
        this.numberMatchOptions = parseNumberMatchOptions(numberMatchOptions);
    }

    public void setOamEncryptedPayload(String payload) {
        oamEncryptedPayload = payload;
    }

    public void setReceivedTime(long time) {
        receivedTime = time;
    }

    public void setRequestId(String id) {
        requestId = id;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setStatus(OMAConstants.NotificationStatus status) {
        this.status = status;
    }

    public void setTenantName(String tenant) {
        tenantName = tenant;
    }

    public void setTitle(String title) {this.title = title;}

    public void setTransactionType(TransactionType typeTxn) {
        transactionType = typeTxn;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAccountName(){
        return accountName;
    }

    public JSONObject getAdditionalAttributes(){
        return additionalAttributes;
    }

    public String getBody() {
        return body;
    }

    public String getBrowser() {
        return browser;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDomainName() {
        return domainName;
    }

    public long getExpiryDuration() {
        return expiryDuration;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getLocation() {
        return location;
    }

    public String getLoginUrl() {
       return loginUrl;
    }

    public String getContextId() {
        return contextId;
    }

    public String getOamEncryptedPayload() {
        return oamEncryptedPayload;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getResource() {
        return resource;
    }

    public ServerType getServerType() {
        return serverType;
    }

    public String getSound() {
        return sound;
    }

    public OMAConstants.NotificationStatus getStatus() {
        return status;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getTitle() {return title;}

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public String getUsername() {
        return username;
    }

    public boolean getNumberMatchingEnabled() { return numberMatchingEnabled; }

    /**
     * No file descriptors: the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // The options appear as JSON text through serializeNumberMatchOptions. contextId is not
        // included in the output.
        return "OMANotification{" +
                "mServerType=" + serverType +
                ", username='" + username + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", mStatus=" + status +
                ", receivedTime=" + receivedTime +
                ", resource='" + resource + '\'' +
                ", mAccountName='" + accountName + '\'' +
                ", mId=" + notificationId +
                ", mRequestId='" + requestId + '\'' +
                ", mTitle='" + title + '\'' +
                ", mBody='" + body + '\'' +
                ", mDeviceId='" + deviceId + '\'' +
                ", mTransactionType=" + transactionType +
                ", mExpiryDuration=" + expiryDuration +
                ", mSound='" + sound + '\'' +
                ", mCompanyName='" + companyName + '\'' +
                ", mTenantName='" + tenantName + '\'' +
                ", mDomainName='" + domainName + '\'' +
                ", mIsNumberMatchingEnabled=" + numberMatchingEnabled +
                ", mLoginUrl=" + loginUrl +
                ", mLocation='" + location + '\'' +
                ", mBrowser='" + browser + '\'' +
                ", mOAMEncryptedPayload='" + oamEncryptedPayload + '\'' +
                ", numberMatchOptions='" + serializeNumberMatchOptions(numberMatchOptions) + '\'' +
                ", mAdditionalAttributes='" + additionalAttributes + '\'' +
                '}';
    }

    //This is the (de)serialization order
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        //Null enums are written as "" instead of null
        if (serverType != null) {
            // The server type is the first slot the Parcel constructor reads. Any write moved or
            // added here needs the same change to the reads there.
            dest.writeString(serverType.toString());
        } else {
            dest.writeString("");
        }
        dest.writeString(body);
        dest.writeString(deviceId);
        if (transactionType != null) {
            dest.writeString(transactionType.toString());
        } else {
            dest.writeString("");
        }
        dest.writeLong(expiryDuration);
        dest.writeString(sound);
        dest.writeString(companyName);
        dest.writeString(location);
        dest.writeString(browser);
        dest.writeString(tenantName);
        dest.writeString(domainName);
        // Stored as text to match the constructor's equality check against "true".
        dest.writeString(numberMatchingEnabled ? "true" : "false");
        dest.writeString(loginUrl);
        dest.writeString(username);
        dest.writeString(ipAddress);
        dest.writeLong(receivedTime);
        dest.writeString(resource);
        dest.writeString(accountName);
        dest.writeInt(notificationId);
        dest.writeString(requestId);
        dest.writeString(title);
        dest.writeString(oamEncryptedPayload);
        // Stored as JSON array text, for example "[3,7,12]". The constructor parses it back
        // through parseNumberMatchOptions.
        dest.writeString(serializeNumberMatchOptions(numberMatchOptions));
        // Written as "" when there are no attributes, which the constructor reads back as null.
        writeObjectString(dest,additionalAttributes);
        dest.writeString(contextId);
        // Written last, by name, which is the form valueOf expects at the end of the constructor.
        dest.writeString(status.name());
    }


    /**
     * Stored in Parcels by constant name and read back with valueOf, so the names are the stored
     * form.
     */
    public enum ServerType {
        IDCS,
        OAM
    }

    /**
     * Also stored by name and read with valueOf. An empty string stands for null.
     */
    public enum TransactionType {
        ENROLLMENT,
        LOGIN,
        TRANSACTION
    }
}
