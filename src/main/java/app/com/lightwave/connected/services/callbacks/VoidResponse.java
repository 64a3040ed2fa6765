/*
 * For answers whose body carries no data: getData is always null, and only the code matters.
 */
package app.com.lightwave.connected.services.callbacks;

public class VoidResponse extends BaseResponse<Void> {

    @Override
    protected Void parse(String body) {
        return null;
    }
}
