/*
 * Compustar protocol under the "ADS TEL" selection, covering CM6200, CM7200, DC2 and DC3.
 */
package app.com.lightwave.connected.models.protocols;

public class AdsTelematicsCompustarProtocol extends AntennaProtocol {

    public AdsTelematicsCompustarProtocol() {
        super("Compustar", "ADS TEL", "CM6200", "CM7200", "DC2", "DC3");
    }
}
