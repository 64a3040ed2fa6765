package app.com.lightwave.connected.models.protocols;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A remote starter protocol the antenna can speak: a manufacturer, the remote starter models it
 * covers and the protocol selection that tells apart two protocols sharing a model. The model in
 * use is one of those models, or null until one is set.
 */
public abstract class AntennaProtocol implements Serializable {

    private static final long serialVersionUID = 6334747229841047898L;

    /**
     * The protocol code the antenna reports for each model, as VehicleCommandManager writes it.
     */
    private static final String[][] MODEL_CODES = {
            {"00", "HC"}, {"01", "AL-CA"}, {"02", "AKX"}, {"03", "BZ-BM"},
            {"A0", "4X10 / 5X10"}, {"A1", "DBALL2"}, {"A2", "DB3"}, {"A3", "DS4 / DS4+"},
            {"B0", "EVO-ALL"}, {"B1", "EVO-ONE"},
            {"C0", "CM6200"}, {"C1", "CM7200"}, {"C2", "DC2"}, {"C3", "DC3"},
            {"D0", "Code Systems"}, {"D1", "Code Systems"}, {"D2", "Prestige"}, {"D3", "Pursuit"}, {"D4", "FL-CAN"}
    };

    private String manufacturerName;
    private ArrayList<String> remoteStarterModels;
    private String protocolSelection;
    private String currentRemoteStarterModel;

    protected AntennaProtocol(String manufacturerName, String protocolSelection, String... models) {
        this.manufacturerName = manufacturerName;
        this.protocolSelection = protocolSelection;
        remoteStarterModels = new ArrayList<>(Arrays.asList(models));
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public ArrayList<String> getRemoteStarterModels() {
        return remoteStarterModels;
    }

    public void setRemoteStarterModels(ArrayList<String> remoteStarterModels) {
        this.remoteStarterModels = remoteStarterModels;
    }

    public String getProtocolSelection() {
        return protocolSelection;
    }

    public String getCurrentRemoteStarterModel() {
        return currentRemoteStarterModel;
    }

    /**
     * The index in this protocol's models of the model the code stands for, or -1.
     */
    public int getCurrentRemoteStarterModel(String code) {
        for (String[] modelCode : MODEL_CODES) {
            if (modelCode[0].equalsIgnoreCase(code)) {
                return remoteStarterModels.indexOf(modelCode[1]);
            }
        }
        return -1;
    }

    public void setCurrentRemoteStarterModel(int index) {
        currentRemoteStarterModel = index >= 0 && index < remoteStarterModels.size() ? remoteStarterModels.get(index) : null;
    }

    public void setCurrentRemoteStarterModel(String model) {
        currentRemoteStarterModel = model;
    }

    public boolean isInitialized() {
        return currentRemoteStarterModel != null;
    }
}
