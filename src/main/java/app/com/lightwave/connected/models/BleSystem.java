/*
 * Describes one vehicle system reached over BLE: its identity and vehicle details, the antenna,
 * paired remotes, aux settings, mode, and the protocol used to talk to its remote starter. A
 * configuration byte array from the device drives the setup: initCommunicationProtocol rebuilds
 * the supported-protocol list from the bits of one byte, then creates or updates the current
 * protocol from a two-digit hex code, while initTemperatureThreshold derives a linear temperature
 * conversion from two calibration bytes. addBleRemote refuses a second remote with the same MAC
 * address.
 */
package app.com.lightwave.connected.models;

import android.content.Context;
import android.util.Log;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.models.protocols.AdsTelematicsCompustarProtocol;
import app.com.lightwave.connected.models.protocols.AdsTelematicsVoxxProtocol;
import app.com.lightwave.connected.models.protocols.AntennaProtocol;
import app.com.lightwave.connected.models.protocols.CompustarAdsProtocol;
import app.com.lightwave.connected.models.protocols.DirectedProtocol;
import app.com.lightwave.connected.models.protocols.FortinProtocol;
import app.com.lightwave.connected.models.protocols.IdppProtocol;
import app.com.lightwave.connected.models.protocols.PosseProtocol;
import app.com.lightwave.connected.utils.BinaryOperationHelper;
import app.com.lightwave.connected.utils.ConnectedImageManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class BleSystem implements Serializable {

    /**
     * Fixed so that stored serialized systems stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 6334747229841047895L;

    private String id;
    private String macAddress;
    /**
     * The antenna is kept as a BleRemote that carries the system's own MAC address.
     */
    private BleRemote antenna;
    private ArrayList<BleRemote> bleRemotes;
    /**
     * Null until the first setAuxConfiguration call, so getAuxConfigurations can return null.
     */
    private ArrayList<AuxConfiguration> auxConfigurations;
    private String name;
    private SYSTEM_MODES currentMode;
    private String imageUrl;
    private String year;
    private String make;
    private String model;
    private String trim;
    private String color;
    private boolean defaultSystem;

    /**
     * Two-digit uppercase hex code the current protocol was built from; initCurrentProtocol
     * compares a new code with it to decide whether an update is needed.
     */
    private String protocolCode;
    // This 2 variables hold temperature conversion constants
    private double tempOffset;
    private double sensorVoltageSensitivityInverse;

    /**
     * Null until initCommunicationProtocol has run.
     */
    private ArrayList<AntennaProtocol> supportedProtocols;
    private AntennaProtocol manufacturer; // This is the currently used protocol
    /**
     * Set whenever createProtocol or applyProtocol sets a protocol; resetManufacturer leaves it in
     * place, while an FF code in initCurrentProtocol clears it.
     */
    private AntennaProtocol lastValidManufacturer;

    private boolean askedToAddRemotes;

    /**
     * isInInstallerMode treats both installer modes alike.
     */
    public enum SYSTEM_MODES {
        INSTALLER_FIRST_TIME,
        INSTALLER,
        NORMAL;
    }

    /**
     * Sets only the remote list; name, antenna and mode stay null, and a null mode makes
     * isInInstallerMode return false.
     */
    public BleSystem() {
        bleRemotes = new ArrayList<>();
    }

    /**
     * Needs SmartControlApplication.onCreate to have run, since the default names come through
     * getContext.
     */
    public BleSystem(String macAddress) {
        Context context = SmartControlApplication.getContext();
        name = context.getString(R.string.default_system_name);
        bleRemotes = new ArrayList<>();
        this.macAddress = macAddress;
        antenna = new BleRemote();
        antenna.setMacAddress(this.macAddress);
        antenna.setName(context.getString(R.string.default_antenna_name));
        currentMode = SYSTEM_MODES.NORMAL;
    }

    public double getTempOffset() {
        return tempOffset;
    }

    public double getSensorVoltageSensitivityInverse() {
        return sensorVoltageSensitivityInverse;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getTrim() {
        return trim;
    }

    public void setTrim(String trim) {
        this.trim = trim;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public BleRemote getAntenna() {
        return antenna;
    }

    public void setAntenna(BleRemote antenna) {
        this.antenna = antenna;
    }

    public BleSystem.SYSTEM_MODES getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(BleSystem.SYSTEM_MODES mode) {
        currentMode = mode;
    }

    public boolean isInInstallerMode() {
        return currentMode == SYSTEM_MODES.INSTALLER || currentMode == SYSTEM_MODES.INSTALLER_FIRST_TIME;
    }

    /**
     * Any of make, model, trim or color equal to the placeholder "--", or a null or empty image
     * URL, gives false; a null make, model, trim or color does not. Example: make "Ford", model
     * null, URL "car.png" gives true.
     */
    public boolean hasImage() {
        return !(make != null && make.equals("--")) &&
                !(model != null && model.equals("--")) &&
                !(trim != null && trim.equals("--")) &&
                !(color != null && color.equals("--")) &&
                !(imageUrl == null || imageUrl.equals(""));
    }

    public String getImageName() {
        return imageUrl == null ? null : ConnectedImageManager.getInstance().getImageName(imageUrl);
    }

    public ArrayList<AuxConfiguration> getAuxConfigurations() {
        return auxConfigurations;
    }

    /**
     * Replaces the entry with the same position, otherwise appends, so the list never holds two
     * entries for one position. Example: entries at 0 and 2, then an entry for 2 replaces the
     * second one in place.
     */
    public void setAuxConfiguration(AuxConfiguration auxConfiguration) {
        if (auxConfigurations == null) {
            auxConfigurations = new ArrayList<>();
            auxConfigurations.add(auxConfiguration);
        } else {
            for (int i = 0; i < auxConfigurations.size(); i++) {
                if (auxConfiguration.getPosition() == auxConfigurations.get(i).getPosition()) {
                    auxConfigurations.set(i, auxConfiguration);
                    return;
                }
            }
            auxConfigurations.add(auxConfiguration);
        }
    }

    public ArrayList<BleRemote> getBleRemotes() {
        return bleRemotes;
    }

    /**
     * Returns false and leaves the list unchanged when a remote with the same MAC is already
     * present. Once the list has entries, the new remote's MAC must be non-null, since equals is
     * called on it.
     */
    public boolean addBleRemote(BleRemote remote) {
        if (bleRemotes == null) {
            bleRemotes = new ArrayList<>();
        }
        boolean added = true;
        if (bleRemotes.size() == 0) {
            bleRemotes.add(remote);
        } else {
            for (BleRemote r : bleRemotes) {
                if (remote.getMacAddress().equals(r.getMacAddress())) {
                    added = false;
                    return added;
                }
            }
            bleRemotes.add(remote);
        }
        Log.d("BleSystem", "new remote MAC  : " + remote.getMacAddress());
        return added;
    }

    /**
     * Only an empty list is guarded; position is an index and must be within the list's range.
     */
    public void removeBleRemote(int position) {
        if (bleRemotes.size() > 0) {
            bleRemotes.remove(position);
        }
    }

    /**
     * Replaces the first remote with the same MAC; when none matches, nothing changes. indexOf
     * finds r itself, since BleRemote does not override equals.
     */
    public void updateBleRemote(BleRemote remote) {
        for (BleRemote r : bleRemotes) {
            if (remote.getMacAddress().equals(r.getMacAddress())) {
                int index = bleRemotes.indexOf(r);
                bleRemotes.set(index, remote);
                break;
            }
        }
    }

    public boolean isDefault() {
        return defaultSystem;
    }

    public void setAsDefault(boolean defaultSystem) {
        this.defaultSystem = defaultSystem;
    }

    public ArrayList<AntennaProtocol> getSupportedProtocols() {
        return supportedProtocols;
    }

    /**
     * data must hold at least 14 bytes. Each byte is read unsigned and offset by 512, so each
     * reading lies from 512 to 767.
     */
    public void initTemperatureThreshold(byte[] data) {
        int readingTemp30;
        int readingTemp90;
        // Calibration readings taken at 30 and 90 degrees
        readingTemp30 = 512 + (data[12] & 0xFF);
        readingTemp90 = 512 + (data[13] & 0xFF);

        Log.d("BleSystem", String.format("[initTemperatureThreshold] readingTemp30: 0x%03X", readingTemp30));
        Log.d("BleSystem", String.format("[initTemperatureThreshold] readingTemp90: 0x%03X", readingTemp90));

        // Straight line through (reading30, 30) and (reading90, 90). Example: bytes 0x40 and 0x80
        // give 576 and 640, so the slope is 60 / 64 = 0.9375 and the offset 30 - 540 = -510; then
        // 640 maps to 600 - 510 = 90. Equal bytes divide by zero and give infinite values.
        sensorVoltageSensitivityInverse = (double) 60 / (readingTemp90 - readingTemp30);
        tempOffset = 30 - sensorVoltageSensitivityInverse * readingTemp30;
    }

    /**
     * The protocol code is characters 18 and 19 of the hex string, upper-cased so lowercase hex
     * still matches the case labels; the supported-protocol bits are read from the same array.
     */
    public void initCommunicationProtocol(byte[] data) {
        String hexValue = BinaryOperationHelper.bytesToHex(data);
        String code = hexValue.substring(18, 20).toUpperCase();
        initSupportedProtocols(data);
        initCurrentProtocol(code);
    }

    /**
     * FF clears both protocols; with no current protocol one is created; with one present, it is
     * updated only when the code differs. Example: built from "A0", a new "A2" updates it, while
     * "A0" again changes nothing.
     */
    private void initCurrentProtocol(String code) {
        if (code.equals("FF")) {
            Log.d("BleSystem", "[initCurrentProtocol] - No currentProtocol configured yet");
            manufacturer = null;
            lastValidManufacturer = null;
        } else if (manufacturer == null) {
            Log.d("BleSystem", "[initCurrentProtocol] - Need to init communication protocol");
            createProtocol(code);
        } else if (protocolCode == null || !protocolCode.equals(code)) {
            Log.d("BleSystem", "[initCurrentProtocol] - The system has a manufacturer, but needs to update it.");
            updateProtocol(code);
        } // else, nothing to do, everything is already correct
    }

    /**
     * Runs only while manufacturer is null, so an unlisted code leaves it null, though
     * protocolCode still records that code.
     */
    private void createProtocol(String code) {
        protocolCode = code;
        // Only the listed codes produce a protocol; an unlisted code leaves the system without one.
        switch (code.toUpperCase()) {
            case "00":
            case "01":
            case "02":
                manufacturer = new IdppProtocol();
                break;
            case "03":
                manufacturer = new CompustarAdsProtocol();
                break;
            case "A0":
            case "A1":
            case "A2":
            case "A3":
                manufacturer = new DirectedProtocol();
                break;
            case "B0":
            case "B1":
                manufacturer = new FortinProtocol();
                break;
            case "C0":
            case "C1":
            case "C2":
            case "C3":
                manufacturer = new AdsTelematicsCompustarProtocol();
                break;
            case "D0":
            case "D4":
                manufacturer = new PosseProtocol();
                break;
            case "D1":
            case "D2":
            case "D3":
                manufacturer = new AdsTelematicsVoxxProtocol();
                break;
        }
        if (manufacturer == null) {
            return;
        }
        lastValidManufacturer = manufacturer;
        // The protocol turns the code into the index of its remote starter model and stores it.
        int model = manufacturer.getCurrentRemoteStarterModel(code);
        manufacturer.setCurrentRemoteStarterModel(model);
    }

    /**
     * Keeps the existing manufacturer object and copies the name and models of a fresh protocol
     * into it, so anything already holding that object sees the change. The code arrives
     * upper-cased from initCurrentProtocol.
     */
    private void updateProtocol(String code) {
        if (code.equals("FF")) {
            protocolCode = "";
            manufacturer = null;
        } else {
            protocolCode = code;
            switch (code) {
                case "00":
                case "01":
                case "02":
                    applyProtocol(new IdppProtocol());
                    break;
                case "03":
                    applyProtocol(new CompustarAdsProtocol());
                    break;
                case "A0":
                case "A1":
                case "A2":
                case "A3":
                    applyProtocol(new DirectedProtocol());
                    break;
                case "B0":
                case "B1":
                    applyProtocol(new FortinProtocol());
                    break;
                case "C0":
                case "C1":
                case "C2":
                case "C3":
                    applyProtocol(new AdsTelematicsCompustarProtocol());
                    break;
                case "D0":
                case "D4":
                    applyProtocol(new PosseProtocol());
                    break;
                case "D1":
                case "D2":
                case "D3":
                    applyProtocol(new AdsTelematicsVoxxProtocol());
                    break;
            }
            manufacturer.setCurrentRemoteStarterModel(manufacturer.getCurrentRemoteStarterModel(code));
        }
    }

    /**
     * manufacturer must be non-null, which initCurrentProtocol ensures before calling
     * updateProtocol. protocolCode must already hold the new code, since the model index is
     * computed from it.
     */
    private void applyProtocol(AntennaProtocol protocol) {
        manufacturer.setManufacturerName(protocol.getManufacturerName());
        manufacturer.setRemoteStarterModels(protocol.getRemoteStarterModels());
        int index = protocol.getCurrentRemoteStarterModel(protocolCode);
        manufacturer.setCurrentRemoteStarterModel(index);
        lastValidManufacturer = manufacturer;
    }

    /**
     * Takes the eight characters from index 88, which is byte 11 when each byte yields eight bit
     * characters. The list is cleared first so repeated calls do not add duplicates.
     */
    private void initSupportedProtocols(byte[] data) {
        char[] binaryStringProtocols = BinaryOperationHelper.bytesToBitsString(data);
        char[] tempBinaryString = new char[8];
        if (supportedProtocols == null) {
            supportedProtocols = new ArrayList<>();
        } else {
            supportedProtocols.clear();
        }
        System.arraycopy(binaryStringProtocols, 88, tempBinaryString, 0, 8);
        Log.d("BleSystem", "[initSupportedProtocols] - Supported protocols bits string = " + Arrays.toString(tempBinaryString));
        // Add the protocols according to the bit in the binary string
        for (int i = 0; i < tempBinaryString.length; i++) {
            addSupportedProtocol(tempBinaryString[i], i);
        }
    }

    /**
     * Positions 0 and 1 add nothing. Example: bits "00000101" set positions 5 and 7 and add
     * Directed, then Idpp, in position order.
     */
    private void addSupportedProtocol(char bit, int position) {
        switch (position) {
            case 2:
                if (bit == '1') {
                    supportedProtocols.add(new AdsTelematicsVoxxProtocol());
                }
                break;
            case 3:
                if (bit == '1') {
                    supportedProtocols.add(new PosseProtocol());
                }
                break;
            case 4:
                if (bit == '1') {
                    supportedProtocols.add(new FortinProtocol());
                }
                break;
            case 5:
                if (bit == '1') {
                    supportedProtocols.add(new DirectedProtocol());
                }
                break;
            case 6:
                if (bit == '1') {
                    supportedProtocols.add(new CompustarAdsProtocol());
                }
                break;
            case 7:
                if (bit == '1') {
                    supportedProtocols.add(new IdppProtocol());
                }
                break;
        }
    }

    public AntennaProtocol getManufacturer() {
        return manufacturer;
    }

    /**
     * lastValidManufacturer is kept, and the next non-FF code passed to initCommunicationProtocol
     * creates a new protocol through createProtocol.
     */
    public void resetManufacturer() {
        manufacturer = null;
    }

    public void setManufacturer(AntennaProtocol manufacturer) {
        this.manufacturer = manufacturer;
    }

    public AntennaProtocol getLastValidManufacturer() {
        return lastValidManufacturer;
    }

    public void setLastValidManufacturer(AntennaProtocol lastValidManufacturer) {
        this.lastValidManufacturer = lastValidManufacturer;
    }

    public boolean getAskedToAddRemotes() {
        return askedToAddRemotes;
    }

    public void setAskedToAddRemotes(boolean askedToAddRemotes) {
        this.askedToAddRemotes = askedToAddRemotes;
    }

}
