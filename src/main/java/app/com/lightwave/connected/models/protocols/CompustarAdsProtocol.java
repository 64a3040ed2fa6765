/*
 * Compustar protocol under the "ADS" selection, covering only the BZ-BM model.
 */
package app.com.lightwave.connected.models.protocols;

public class CompustarAdsProtocol extends AntennaProtocol {

    public CompustarAdsProtocol() {
        super("Compustar", "ADS", "BZ-BM");
    }
}
