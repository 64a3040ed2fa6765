/*
 * Receives a web answer: onResult on success, or onError with an HTTP code or
 * WebProxy.NO_CONNECTION.
 */
package app.com.lightwave.connected.services.callbacks;

public interface ICallback<T> {
    void onResult(IResponse<T> response);

    void onError(int errorCode);
}
