/*
 * Holds one web-service account: its profile fields and its credentials, the Base64 of
 * "email:password". The class is Serializable with a fixed serialVersionUID. updateCredentials
 * rebuilds the credentials after a password change and keeps the e-mail part.
 */
package app.com.lightwave.connected.models;

import android.util.Base64;

import java.io.Serializable;

/**
 * An account of the web service. The credentials are "email:password" in Base64, the form the
 * login header carries.
 */
public class UserAccount implements Serializable {

    /**
     * A fixed id lets a serialized account still be read after the class is rebuilt, as long as
     * its fields stay compatible.
     */
    private static final long serialVersionUID = 6334747229841047897L;

    private String accountId;
    private String email;
    private String firstName;
    private String lastName;
    private String phone;
    private String credentials;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Joins the first and last name with one space, for example "Ann" and "Lee" give "Ann Lee".
     */
    public String getName() {
        return firstName + " " + lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCredentials() {
        return credentials;
    }

    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }

    /**
     * Keeps the e-mail of the credentials and puts the new password, given in Base64, after it.
     */
    public void updateCredentials(String encodedNewPassword) {
        String user = new String(Base64.decode(credentials, Base64.DEFAULT)).split(":")[0];
        String password = new String(Base64.decode(encodedNewPassword, Base64.DEFAULT));
        credentials = Base64.encodeToString((user + ":" + password).getBytes(), Base64.DEFAULT);
    }
}
