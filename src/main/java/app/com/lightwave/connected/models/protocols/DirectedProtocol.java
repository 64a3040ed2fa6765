/*
 * Directed protocol under "DEI", covering four remote starter models, from 4X10 / 5X10 to DS4 /
 * DS4+.
 */
package app.com.lightwave.connected.models.protocols;

public class DirectedProtocol extends AntennaProtocol {

    public DirectedProtocol() {
        super("Directed", "DEI", "4X10 / 5X10", "DBALL2", "DB3", "DS4 / DS4+");
    }
}
