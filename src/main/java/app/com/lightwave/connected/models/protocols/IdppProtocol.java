/*
 * iDatalink protocol under the "IDPP" selection, covering HC, AL-CA and AKX.
 */
package app.com.lightwave.connected.models.protocols;

public class IdppProtocol extends AntennaProtocol {

    public IdppProtocol() {
        super("iDatalink", "IDPP", "HC", "AL-CA", "AKX");
    }
}
