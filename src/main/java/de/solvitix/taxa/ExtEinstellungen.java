/*
 * Holds a serializable set of settings as package-visible fields with preset defaults, each paired
 * with a plain getter and setter. Setters store whatever they receive without range checks, so any
 * limits on these values must be enforced by the code that calls them.
 */
package de.solvitix.taxa;

import java.io.Serializable;

public class ExtEinstellungen implements Serializable {
    /**
     * A fixed serialVersionUID keeps previously serialized instances readable, as long as the
     * field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These initializers are the defaults in effect until a setter overwrites them. Deserialized
     * instances take their values from the stream instead of these initializers.
     */
    float maxAccuracy = 300.0f;
    int anzfirstfix = 4;
    long gpsTimeout = 2000;

    long servicetimeout = 600000;

    int korrsatz = 0;

    boolean warnung = true;

    boolean verlassen = true;

    boolean tastenton = true;

    /**
     * Anzeige gespiegelt darstellen (Head-up-Display)
     */
    boolean hud = false;

    boolean immersive = false;

    public float getMaxAccuracy() {
        return maxAccuracy;
    }

    public void setMaxAccuracy(float maxAccuracy) {
        this.maxAccuracy = maxAccuracy;
    }

    public int getAnzfirstfix() {
        return anzfirstfix;
    }

    public void setAnzfirstfix(int anzfirstfix) {
        this.anzfirstfix = anzfirstfix;
    }

    public long getGpsTimeout() {
        return gpsTimeout;
    }

    public void setGpsTimeout(long gpsTimeout) {
        this.gpsTimeout = gpsTimeout;
    }

    public long getServicetimeout() {
        return servicetimeout;
    }

    public void setServicetimeout(long servicetimeout) {
        this.servicetimeout = servicetimeout;
    }

    public int getKorrsatz() {
        return korrsatz;
    }

    public void setKorrsatz(int korrsatz) {
        this.korrsatz = korrsatz;
    }

    public boolean isWarnung() {
        return warnung;
    }

    public void setWarnung(boolean warnung) {
        this.warnung = warnung;
    }

    public boolean isTastenton() {
        return tastenton;
    }

    public void setTastenton(boolean tastenton) {
        this.tastenton = tastenton;
    }

    public boolean isVerlassen() {
        return verlassen;
    }

    public void setVerlassen(boolean verlassen) {
        this.verlassen = verlassen;
    }

    public boolean isHud() {
        return hud;
    }

    public void setHud(boolean hud) {
        this.hud = hud;
    }

    public boolean isImmersive() {
        return immersive;
    }

    public void setImmersive(boolean immersive) {
        this.immersive = immersive;
    }

    /**
     * Exposes the constant itself; it is the same for every instance.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }
}
