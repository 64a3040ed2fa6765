/*
 * Runs the account lifecycle against a remote web service: account creation, login, fetching the
 * user profile, password change, temporary password request, profile update and logout. Apart from
 * logout, each flow is a WebProxy call whose callbacks log, update state and show snackbars. A
 * successful login chains into retrieveUserInfo, and only a 200 there sets currentUser, encrypts
 * the credentials through ConnectedKeystore and serializes the user into shared preferences before
 * changing screen. The currentUser and loginQuery fields are shared by every flow: password change
 * and profile update build their authentication query from them, and onLogout clears the stored
 * user, the encrypted credentials and the last logged email.
 */
package app.com.lightwave.connected.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.other.Constants;
import app.com.lightwave.connected.services.WebProxy;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.callbacks.ICallback;
import app.com.lightwave.connected.services.callbacks.IResponse;
import app.com.lightwave.connected.services.callbacks.LoginResponse;
import app.com.lightwave.connected.services.callbacks.UserAccountResponse;
import app.com.lightwave.connected.services.callbacks.VoidResponse;
import app.com.lightwave.connected.services.queries.CreateAccountQuery;
import app.com.lightwave.connected.services.queries.LoginQuery;
import app.com.lightwave.connected.services.queries.RequestTemporaryPasswordQuery;
import app.com.lightwave.connected.services.queries.UpdateAccountQuery;
import app.com.lightwave.connected.services.queries.UpdatePasswordQuery;
import app.com.lightwave.connected.ui.AuthenticationListener;
import app.com.lightwave.connected.ui.activity.AuthenticationActivity;
import app.com.lightwave.connected.ui.activity.ModifyUserInformationActivity;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.SmartControlActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class AuthenticationManager implements AuthenticationListener {

    /**
     * Created lazily by getInstance; every screen shares this instance and so the same currentUser
     * and loginQuery.
     */
    private static AuthenticationManager instance;
    /**
     * Set after a 200 from retrieveUserInfo, replaced by a successful updateUser, reloaded from
     * preferences by getCurrentUser and cleared by onLogout.
     */
    private UserAccount currentUser;
    /**
     * Query last used to authenticate; overwritten by onCreateAccount, onLogin, onChangePassword
     * and updateUser, and returned by getLoginQuery.
     */
    private LoginQuery loginQuery;

    public static AuthenticationManager getInstance() {
        if (AuthenticationManager.instance == null) {
            AuthenticationManager.instance = new AuthenticationManager();
        }

        return AuthenticationManager.instance;
    }

    @Override
    public void onCreateAccount(final SmartControlActivity activity, final CreateAccountQuery query) {
        // The endpoint path from Constants is appended to the fixed service base URL.
        String url = String.format("%s%s", "https://ws.remote-service.example/", Constants.buildCreateAccount());
        WebProxy<Void> webProxy = new WebProxy<>(activity, url);
        webProxy.Post(query, new ICallback<Void>() {
            @Override
            public void onResult(IResponse<Void> response) {
                Log.d("AuthenticationManager", "[onResult] - Account created, storing data locally");
                // The new account carries only the credentials from the creation query; the full
                // profile comes from retrieveUserInfo through the login chain below.
                UserAccount user = new UserAccount();
                user.setCredentials(query.getCredentials());
                loginQuery = new LoginQuery(user);

                // Logging in right after creation runs the normal chain, so the profile is
                // fetched, stored and the app moves on without a separate login step.
                onLogin(activity, loginQuery);
            }

            @Override
            public void onError(int errorCode) {
                // 409 means the account already exists; every other failure code gets the generic
                // message.
                if (errorCode == 409) {
                    SnackBarFactory.getInstance().createSnackbar(activity.getFragmentManager().findFragmentById(R.id.container).getView(),
                            activity.getString(R.string.user_already_exists),
                            Color.RED,
                            Color.WHITE).show();
                } else {
                    SnackBarFactory.getInstance().createSnackbar(activity.getFragmentManager().findFragmentById(R.id.container).getView(),
                            activity.getString(R.string.create_account_generic_error),
                            Color.RED,
                            Color.WHITE).show();
                }
            }
        }, new VoidResponse());
    }

    @Override
    public void onLogin(final SmartControlActivity activity, final LoginQuery query) {
        String url = String.format("%s%s", "https://ws.remote-service.example/", Constants.buildLogin());
        // Stored before the request, so getLoginQuery returns this query even when the call fails.
        loginQuery = query;
        WebProxy<Boolean> webProxy = new WebProxy<>(activity, url, loginQuery.queryString());
        webProxy.Get(new ICallback<Boolean>() {
                         @Override
                         public void onResult(IResponse<Boolean> response) {
                             // The response body is not read: any result reaching onResult leads
                             // to the profile request with the same query, and that request is
                             // where state is stored.
                             retrieveUserInfo(activity, query);
                         }

                         @Override
                         public void onError(int errorCode) {
                             // NO_CONNECTION is WebProxy's own code for a missing network, checked
                             // before the HTTP 401 case.
                             if (errorCode == WebProxy.NO_CONNECTION) {
                                 Log.d("AuthenticationManager", "[onError] - No connection. Attempt to log user offline");
                                 SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                                         "It seems you're not connected to Internet. Please try again.",
                                         Color.RED,
                                         Color.WHITE).show();
                             } else if (errorCode == 401) {
                                 SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                                         "Invalid credentials. Please try again.",
                                         Color.RED,
                                         Color.WHITE).show();
                             } else {
                                 SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                                         "Unable to log you in. Please try again.",
                                         Color.RED,
                                         Color.WHITE).show();
                             }
                         }
                     }, new LoginResponse()
        );
    }

    @Override
    public void onLogout(SmartControlActivity activity) {
        // The Bluetooth link and the installer countdown are stopped before the session data is
        // cleared, so neither keeps running for a logged-out user.
        SmartControlBluetoothManager.getInstance().close();
        InstallerModeTimerManager.getInstance().stopCountdown();
        ConnectedLogs.getInstance().log(null, 0, ConnectedLogs.LogType.LOGOUT);
        // With the in-memory user gone, getCredentials relies only on the keystore value, which is
        // removed just below.
        currentUser = null;

        SharedPreferences.Editor preferences = activity.getSharedPreferences(activity.getString(R.string.prefs_users), Context.MODE_PRIVATE).edit();
        preferences.remove("lastLoggedUser");
        preferences.apply();

        // The saved user and credentials go too, so that neither is loaded again once logged out.
        preferences = activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit();
        preferences.putBoolean("canRedirectToControlScreen", true);
        preferences.remove("user.logged_in");
        // This is the preference entry where ConnectedKeystore.encryptData keeps the encrypted
        // credentials; the RSA key itself stays in the Android keystore and is reused at the next
        // login.
        preferences.remove("user.credentials");
        preferences.apply();

        Intent intent = new Intent(activity, AuthenticationActivity.class);
        // The current activity is not finished here; AuthenticationActivity starts on top of it
        // with shouldLogin set.
        intent.putExtra("shouldLogin", true);
        activity.startActivity(intent);
    }

    @Override
    public void retrieveUserInfo(final SmartControlActivity activity, final LoginQuery query) {
        String url = String.format("%s%s", "https://ws.remote-service.example/", Constants.buildUserInfo());
        WebProxy<UserAccount> webProxy = new WebProxy<>(activity, url, query.queryString());
        webProxy.Get(new ICallback<UserAccount>() {
                         @Override
                         public void onResult(IResponse<UserAccount> response) {
                             // Every response is logged with its code before being checked, as is
                             // every error code in onError.
                             ConnectedLogs.getInstance().log(query.queryJson(), response.getResponseCode(), ConnectedLogs.LogType.RETRIEVE_USER_INFO);
                             // Only 200 stores anything; any other code reaching onResult leaves
                             // state unchanged and shows no message.
                             if (response.getResponseCode() == 200) {
                                 currentUser = response.getData();
                                 // The profile from the server is given the query's credentials,
                                 // so getCredentials can fall back on them when the keystore has
                                 // none.
                                 currentUser.setCredentials(query.getCredentials());
                                 ConnectedLogs.getInstance().setAccountId(currentUser.getAccountId());

                                 // Credentials are encrypted first, then the user is serialized;
                                 // saveCurrentUser also records the email as the last logged user.
                                 storeCredentials(query);
                                 saveCurrentUser(activity);

                                 // From the profile editing screen the fresh user is handed to its
                                 // fragment; any other activity is replaced by the remote control
                                 // screen.
                                 if (activity instanceof ModifyUserInformationActivity) {
                                     ((ModifyUserInformationActivity) activity).loadFragment(currentUser);
                                 } else {
                                     Intent intent = new Intent(activity, RemoteControlScreenActivity.class);
                                     activity.startActivity(intent);
                                     activity.finish();
                                 }
                             }
                         }

                         @Override
                         public void onError(int errorCode) {
                             ConnectedLogs.getInstance().log(query.queryJson(), errorCode, ConnectedLogs.LogType.RETRIEVE_USER_INFO);
                             if (errorCode == 401) {
                                 SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                                         "Invalid credentials. Please try again.",
                                         Color.RED,
                                         Color.WHITE).show();
                             } else {
                                 SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                                         "Unable to log you in. Please try again.",
                                         Color.RED,
                                         Color.WHITE).show();
                             }
                         }
                     }, new UserAccountResponse()
        );
    }

    @Override
    public void onChangePassword(final SmartControlActivity activity, final UpdatePasswordQuery query) {
        String url = String.format("%s%s", "https://ws.remote-service.example/", Constants.buildChangePassword());
        // Authentication uses the current user's credentials before the change, so currentUser
        // must already be set, as after retrieveUserInfo or getCurrentUser.
        loginQuery = new LoginQuery(currentUser);
        WebProxy<Void> webProxy = new WebProxy<>(activity, url, loginQuery.queryString());
        webProxy.Post(query, new ICallback<Void>() {
            @Override
            public void onResult(IResponse<Void> response) {
                ConnectedLogs.getInstance().log(null, response.getResponseCode(), ConnectedLogs.LogType.CHANGE_PASSWORD);
                // Success is 204; any other code reaching onResult gets the same message as
                // onError.
                if (response.getResponseCode() == 204) {
                    SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                            "Your password has been updated successfully",
                            Color.GREEN,
                            Color.WHITE).show();
                    // The user's credentials take the new password, and logging in again with them
                    // re-runs retrieveUserInfo, which encrypts and saves them anew.
                    currentUser.updateCredentials(query.getNewPassword());
                    loginQuery = new LoginQuery(currentUser);
                    onLogin(activity, loginQuery);
                    activity.onBackPressed();
                } else {
                    SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                            "An error occurs. Please try again",
                            Color.RED,
                            Color.WHITE).show();
                }
            }

            @Override
            public void onError(int errorCode) {
                ConnectedLogs.getInstance().log(null, errorCode, ConnectedLogs.LogType.CHANGE_PASSWORD);
                SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                        "An error occurs. Please try again",
                        Color.RED,
                        Color.WHITE).show();
            }
        }, new VoidResponse());
    }

    @Override
    public void onRequestTemporaryPassword(final SmartControlActivity activity, final RequestTemporaryPasswordQuery query) {
        String url = String.format("%s%s", "https://ws.remote-service.example/", Constants.buildRequestTemporaryPassword());
        WebProxy<Void> webProxy = new WebProxy<>(activity, url);
        webProxy.Post(query, new ICallback<Void>() {
            @Override
            public void onResult(IResponse<Void> response) {
                ConnectedLogs.getInstance().log(null, response.getResponseCode(), ConnectedLogs.LogType.TEMPORARY_PASSWORD);
                if (response.getResponseCode() == 200) {
                    // 200 closes the request screen; failures in onError are only logged, with no
                    // message shown.
                    activity.onBackPressed();
                } else {
                    SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                            "Email incorrect, please try again.",
                            Color.RED,
                            Color.WHITE).show();
                }
            }

            @Override
            public void onError(int errorCode) {
                ConnectedLogs.getInstance().log(null, errorCode, ConnectedLogs.LogType.TEMPORARY_PASSWORD);
            }
        }, new VoidResponse());
    }

    public void updateUser(final SmartControlActivity activity, final UserAccount account) {
        // The account passed in, not currentUser, supplies the credentials for authenticating this
        // update.
        loginQuery = new LoginQuery(account);
        final UpdateAccountQuery query = new UpdateAccountQuery(account);

        String url = String.format("%s%s", "https://ws.remote-service.example/", Constants.buildUpdateUser());
        WebProxy<Void> webProxy = new WebProxy<>(activity, url, loginQuery.queryString());
        webProxy.Post(query, new ICallback<Void>() {
            @Override
            public void onResult(IResponse<Void> response) {
                ConnectedLogs.getInstance().log(query.queryJson(), response.getResponseCode(), ConnectedLogs.LogType.UPDATE_USER);
                // Only 204 commits the change: the account becomes currentUser and is serialized
                // again; any other code reaching onResult changes nothing.
                if (response.getResponseCode() == 204) {
                    SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                            "Your account has been successfully updated.",
                            Color.GREEN,
                            Color.WHITE).show();

                    currentUser = account;
                    saveCurrentUser(activity);
                    activity.onBackPressed();
                }
            }

            @Override
            public void onError(int errorCode) {
                ConnectedLogs.getInstance().log(query.queryJson(), errorCode, ConnectedLogs.LogType.UPDATE_USER);
                SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                        "Unable to update your account. Please try again.",
                        Color.RED,
                        Color.WHITE).show();
            }
        }, new VoidResponse());
    }

    private void storeCredentials(LoginQuery query) {
        // Encrypted with the RSA key aliased user.credentials and stored under that same
        // preference key; see ConnectedKeystore.encryptData.
        ConnectedKeystore.getInstance().encryptData(query.getCredentials(), "user.credentials");
    }

    /**
     * Serializes currentUser with Java object serialization, Base64-encodes it into the
     * user.logged_in preference, then records the email in the users preferences; on IOException
     * the trace is printed and neither preference is written.
     */
    @SuppressWarnings("deprecation")
    private void saveCurrentUser(Context context) {
        SharedPreferences.Editor preferences = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutput out;
            out = new ObjectOutputStream(bos);
            out.writeObject(currentUser);
            out.flush();

            // apply writes to disk in the background, but the in-memory preferences return the new
            // value at once.
            preferences.putString("user.logged_in", new String(Base64.encode(bos.toByteArray(), Base64.DEFAULT)));
            preferences.apply();
            // The user that logs in again at the next start, until onLogout removes it.
            context.getSharedPreferences(context.getString(R.string.prefs_users), Context.MODE_PRIVATE).edit().putString("lastLoggedUser", currentUser.getEmail()).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses saveCurrentUser: reads user.logged_in, Base64-decodes and deserializes it,
     * returning null when nothing is stored or the bytes cannot be read back.
     */
    @SuppressWarnings("deprecation")
    private UserAccount loadCurrentUser(Context context) {
        String data = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE).getString("user.logged_in", null);

        if (data != null) {
            byte[] dataDecoded = Base64.decode(data.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bis = new ByteArrayInputStream(dataDecoded);
            ObjectInputStream ois;
            try {
                ois = new ObjectInputStream(bis);
                return (UserAccount) ois.readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * True when either the keystore or the in-memory user holds credentials.
     */
    public boolean credentialsExistLocally() {
        return getCredentials() != null;
    }

    public String getCredentials() {
        // decryptData returns null when nothing is stored or decryption fails, and only then is
        // the in-memory user's copy used.
        String credentials = ConnectedKeystore.getInstance().decryptData("user.credentials");
        if (credentials == null && currentUser != null) {
            return currentUser.getCredentials();
        }

        return credentials;
    }

    public UserAccount getCurrentUser() {
        // Each call replaces the in-memory user with the copy from preferences, so before any
        // login or after logout it returns null and clears currentUser as well.
        currentUser = loadCurrentUser(SmartControlApplication.getContext());
        return currentUser;
    }

    public LoginQuery getLoginQuery() {
        return loginQuery;
    }
}
