/*
 * Collects sign-up fields and writes them as the create-account body under Email, Password,
 * FirstName, LastName and Phone. A field that was never set is null, and JSONObject.put with a
 * null value leaves that key out of the body.
 */
package app.com.lightwave.connected.services.queries;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountQuery extends BaseQuery {

    private String email;
    private String password;
    private String firstName;
    private String lastName;
    private String phoneNumber;

    public void setCredentials(String email, String password) {
        this.email = email;
        this.password = password;
    }

    /**
     * "email:password" in Base64, as the login uses it.
     */
    public String getCredentials() {
        return Base64.encodeToString((email + ":" + password).getBytes(), Base64.DEFAULT);
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected void fill(JSONObject json) throws JSONException {
        json.put("Email", email);
        json.put("Password", password);
        json.put("FirstName", firstName);
        json.put("LastName", lastName);
        json.put("Phone", phoneNumber);
    }
}
