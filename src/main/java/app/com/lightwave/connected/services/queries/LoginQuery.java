package app.com.lightwave.connected.services.queries;

import android.util.Base64;

import app.com.lightwave.connected.models.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with the Base64 credentials of an account, sent as a Basic Authorization header.
 */
public class LoginQuery extends BaseQuery {

    private final String credentials;

    public LoginQuery(UserAccount account) {
        credentials = account.getCredentials();
    }

    public String getCredentials() {
        return credentials;
    }

    /**
     * The header value on one line: Base64.DEFAULT breaks long credentials into lines.
     */
    public String queryString() {
        return "Basic " + credentials.replaceAll("\\s", "");
    }

    /**
     * Only the e-mail, so the password stays out of the logs.
     */
    @Override
    protected void fill(JSONObject json) throws JSONException {
        json.put("Email", new String(Base64.decode(credentials, Base64.DEFAULT)).split(":")[0]);
    }
}
