/*
 * Voxx protocol under "VOXX TEL". It shares "Code Systems" with AdsTelematicsVoxxProtocol and adds
 * FL-CAN.
 */
package app.com.lightwave.connected.models.protocols;

public class PosseProtocol extends AntennaProtocol {

    public PosseProtocol() {
        super("Voxx", "VOXX TEL", "Code Systems", "FL-CAN");
    }
}
