/*
 * Serializable settings for one auxiliary output: its position, label, name and command.
 * BleSystem.setAuxConfiguration uses the position as the key and replaces an entry that has the
 * same position.
 */
package app.com.lightwave.connected.models;

import android.content.Context;

import java.io.Serializable;

public class AuxConfiguration implements Serializable {

    private int position;
    private String auxLabel;
    private String auxName;
    private String auxCommand;

    public AuxConfiguration(int position) {
        this.position = position;
    }

    /**
     * Looks up a drawable whose resource name equals auxName in this app's package; getIdentifier
     * returns 0 when there is none.
     */
    public int getDrawable(Context context) {
        return context.getResources().getIdentifier(getAuxName(), "drawable", context.getPackageName());
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getAuxLabel() {
        return auxLabel;
    }

    public void setAuxLabel(String auxLabel) {
        this.auxLabel = auxLabel;
    }

    public String getAuxName() {
        return auxName;
    }

    public void setAuxName(String auxName) {
        this.auxName = auxName;
    }

    public String getAuxCommand() {
        return auxCommand;
    }

    public void setAuxCommand(String auxCommand) {
        this.auxCommand = auxCommand;
    }

}
