package app.com.lightwave.connected.ui;

import app.com.lightwave.connected.services.queries.CreateAccountQuery;
import app.com.lightwave.connected.services.queries.LoginQuery;
import app.com.lightwave.connected.services.queries.RequestTemporaryPasswordQuery;
import app.com.lightwave.connected.services.queries.UpdatePasswordQuery;
import app.com.lightwave.connected.ui.activity.SmartControlActivity;

public interface AuthenticationListener {
    void onCreateAccount(SmartControlActivity activity, CreateAccountQuery query);

    void onLogin(SmartControlActivity activity, LoginQuery query);

    void onLogout(SmartControlActivity activity);

    void retrieveUserInfo(SmartControlActivity activity, LoginQuery query);

    void onChangePassword(SmartControlActivity activity, UpdatePasswordQuery query);

    void onRequestTemporaryPassword(SmartControlActivity activity, RequestTemporaryPasswordQuery query);
}
