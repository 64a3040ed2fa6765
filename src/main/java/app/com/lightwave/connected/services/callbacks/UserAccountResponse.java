/*
 * Reads an account from a JSON object body. AccountId and Email are required, and a missing one
 * throws a JSONException, which WebProxy turns into onError. FirstName, LastName and Phone become
 * empty strings when absent. The credentials are left unset.
 */
package app.com.lightwave.connected.services.callbacks;

import app.com.lightwave.connected.models.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountResponse extends BaseResponse<UserAccount> {

    @Override
    protected UserAccount parse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        UserAccount account = new UserAccount();
        account.setAccountId(json.getString("AccountId"));
        account.setEmail(json.getString("Email"));
        account.setFirstName(json.optString("FirstName"));
        account.setLastName(json.optString("LastName"));
        account.setPhone(json.optString("Phone"));
        return account;
    }
}
