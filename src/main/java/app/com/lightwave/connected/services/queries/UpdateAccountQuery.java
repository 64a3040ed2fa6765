/*
 * Sends only the account's name and phone; the e-mail and credentials stay out of the body. A null
 * field is dropped from the JSON, not sent as null.
 */
package app.com.lightwave.connected.services.queries;

import app.com.lightwave.connected.models.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAccountQuery extends BaseQuery {

    private final UserAccount account;

    public UpdateAccountQuery(UserAccount account) {
        this.account = account;
    }

    @Override
    protected void fill(JSONObject json) throws JSONException {
        json.put("FirstName", account.getFirstName());
        json.put("LastName", account.getLastName());
        json.put("Phone", account.getPhone());
    }
}
