/*
 * Holds the old and new password, each in Base64, for the change-password body. getNewPassword
 * returns the value as it was set, while fill trims both values before sending.
 */
package app.com.lightwave.connected.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both passwords are given in Base64.
 */
public class UpdatePasswordQuery extends BaseQuery {

    private String oldPassword;
    private String newPassword;

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    @Override
    protected void fill(JSONObject json) throws JSONException {
        // trim removes surrounding whitespace, such as the newline that Base64.DEFAULT appends.
        // Both setters must have run first, or trim is called on null.
        json.put("OldPassword", oldPassword.trim());
        json.put("NewPassword", newPassword.trim());
    }
}
