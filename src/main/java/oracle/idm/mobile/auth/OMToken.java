/*
 * Holds a named token value with an optional expiry and, for cookies, its URL, domain, path and
 * flags. Tokens built from JSON are always marked as cookies, and toJSONObject writes the keys the
 * JSON constructor reads, so a cookie token survives a round trip through JSON. The expiry is
 * stored under expirationTSInSec as epoch milliseconds.
 */
package oracle.idm.mobile.auth;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import logging.AppLogger;

public class OMToken implements Serializable {

    private static final long serialVersionUID = 1464960246265793413L;
    protected String name; // token name
    protected String value; // token value
    protected Date expiryTime; // token expiry time
    private String domain; // domain where the token is available
    private String path; // path of the token in the domain
    private boolean httpOnly; // httponly bit
    private boolean secure; // secure bit
    protected int expiryInSecs;
    /**
     * Set only by populate, so only tokens built from JSON carry the cookie fields into
     * toJSONObject.
     */
    protected boolean cookie = false; // is of type cookie
    private String url; // url of the cookie
    private static final String TAG = OMToken.class.getSimpleName();

    public OMToken() {

    }

    protected OMToken(String name, String value) {
        this(name, value, null);
    }

    protected OMToken(String name, String value, Date expiryTime) {
        this.name = name;
        this.value = value;
        this.expiryTime = expiryTime;
    }

    /**
     * Missing name and value become empty strings, while missing domain and path stay null so
     * toJSONObject leaves them out again. An absent expiry, or a stored -1, gives a token that
     * never expires.
     */
    OMToken(JSONObject tokenObj) {
        String url = tokenObj.optString("url");
        String name = tokenObj.optString("name", "");
        String value = tokenObj.optString("value", "");
        // Despite the key name, the number is used as milliseconds, matching what toJSONObject
        // writes from getTime().
        long expiryTimeMsec = tokenObj.optLong("expirationTSInSec", -1);
        Date expTime = expiryTimeMsec != -1 ? new Date(expiryTimeMsec) : null;
        String domain = tokenObj.optString("domain", null);
        String path = tokenObj.optString("path", null);
        boolean httponly = tokenObj.optBoolean("httponly");
        boolean secure = tokenObj.optBoolean("secure");
        populate(url, name, value, domain, path, expTime, httponly, secure);
    }

    private void populate(String url, String name, String value, String domain, String path, Date expiryTime,
            boolean httpOnly, boolean secure) {
        this.url = url;
        this.name = name;
        this.value = value;
        this.domain = domain;
        this.path = path;
        this.expiryTime = expiryTime;
        this.httpOnly = httpOnly;
        this.secure = secure;
        this.cookie = true;
    }

    public String getValue() {
        return value;
    }

    public boolean isExpired() {
        // a token without an expiry time never expires
        if (expiryTime == null)
            return false;

        Calendar calendar = Calendar.getInstance();
        Date current = calendar.getTime();
        // The check is inclusive: at the exact expiry instant the token already counts as expired.
        return current.after(expiryTime) || current.equals(expiryTime);
    }

    void setName(String name) {
        this.name = name;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("value", value);
            if (expiryTime != null) {
                json.put("expirationTSInSec", expiryTime.getTime());
            }
            if (cookie) {
                json.put("url", url);
                if (domain != null)
                    json.put("domain", domain);
                if (path != null)
                    json.put("path", path);
                json.put("httponly", httpOnly);
                json.put("secure", secure);
            }
        } catch (JSONException e) {
            AppLogger.debug(TAG, e.getMessage(), e);
        }
        return json;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
