/*
 * Sends only the e-mail. If setEmail was never called, put with null leaves the key out, and the
 * body is {}.
 */
package app.com.lightwave.connected.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestTemporaryPasswordQuery extends BaseQuery {

    private String email;

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    protected void fill(JSONObject json) throws JSONException {
        json.put("Email", email);
    }
}
