/*
 * Voxx protocol under the "ADS TEL" selection, covering Code Systems, Prestige and Pursuit.
 */
package app.com.lightwave.connected.models.protocols;

public class AdsTelematicsVoxxProtocol extends AntennaProtocol {

    public AdsTelematicsVoxxProtocol() {
        super("Voxx", "ADS TEL", "Code Systems", "Prestige", "Pursuit");
    }
}
