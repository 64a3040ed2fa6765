package app.com.lightwave.connected.services.callbacks;

/**
 * True when the service accepted the credentials.
 */
public class LoginResponse extends BaseResponse<Boolean> {

    @Override
    protected Boolean parse(String body) {
        return getResponseCode() == 200;
    }
}
