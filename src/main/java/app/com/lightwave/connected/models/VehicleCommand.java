/*
 * Models one command sent to the vehicle: its type from CommandsTypes, an id taken from a static
 * counter shared by every command, a status that starts at PENDING and changes only through
 * setStatus, and the raw data frame. Replies are matched by the type's ordinal, so new types go at
 * the end of the enum.
 */
package app.com.lightwave.connected.models;

/**
 * One command sent to the vehicle. VehicleCommandManager routes replies by the ordinal of the
 * type, so the order of CommandsTypes must stay as it is.
 */
public class VehicleCommand {

    public enum CommandsTypes {
        QUERY("QUERY"),
        SPECIAL_QUERY("SPECIAL QUERY"),
        REMAINING_TIME("REMAINING TIME"),
        SECURITY("SECURITY"),
        START_ENGINE("START"),
        STOP_ENGINE("STOP"),
        DOOR_LOCK("LOCK"),
        DOOR_UNLOCK("UNLOCK"),
        Aux1Activate("AUX 1"),
        Aux2Activate("AUX 2"),
        Aux3Activate("AUX 3"),
        Aux4Activate("AUX 4"),
        TrunkRelease("TRUNK"),
        FindCar("FIND CAR"),
        SET_PROTOCOL("SET PROTOCOL"),
        PGM_ON("PGM ON"),
        PGM_OFF("PGM OFF"),
        GET_HHU_ID("GET HHU ID"),
        ERASE_HHU_ID("ERASE HHU ID"),
        RESET_SYSTEM("RESET SYSTEM"),
        OUT_OF_RANGE("OUT OF RANGE");

        /**
         * The text form of the type, which can differ from the constant's name. SPECIAL_QUERY
         * reads "SPECIAL QUERY" and START_ENGINE reads "START".
         */
        public final String value;

        CommandsTypes(String value) {
            this.value = value;
        }
    }

    public enum Status {
        PENDING,
        ACCEPTED,
        SUCCESS,
        FAILED
    }

    /**
     * Counts every command built in the process. The first command gets id 1, the next gets 2, and
     * so on.
     */
    private static int lastId = 0;

    private final int id;
    private final CommandsTypes type;
    private Status status = Status.PENDING;
    private byte[] dataFrame;

    public VehicleCommand(CommandsTypes type) {
        this.type = type;
        id = ++lastId;
    }

    public int getId() {
        return id;
    }

    public CommandsTypes getType() {
        return type;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public byte[] getDataFrame() {
        return dataFrame;
    }

    public void setDataFrame(byte[] dataFrame) {
        this.dataFrame = dataFrame;
    }

    @Override
    public String toString() {
        // Prints the enum name, not value. A new lock command reads {"ID": 3, "Type": "DOOR_LOCK",
        // "Status": "PENDING"}.
        return "{\"ID\": " + id + ", \"Type\": \"" + type + "\", \"Status\": \"" + status + "\"}";
    }
}
