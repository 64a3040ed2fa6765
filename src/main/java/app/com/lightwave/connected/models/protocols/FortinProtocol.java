/*
 * Fortin protocol under the "FORTIN" selection, covering EVO-ALL and EVO-ONE.
 */
package app.com.lightwave.connected.models.protocols;

public class FortinProtocol extends AntennaProtocol {

    public FortinProtocol() {
        super("Fortin", "FORTIN", "EVO-ALL", "EVO-ONE");
    }
}
