/*
 * Wraps a serializable list of Tarif objects that stays null until set. The getter and setter pass
 * the same list reference through, so changes made on either side are shared.
 */
package de.solvitix.taxa;

import java.io.Serializable;
import java.util.ArrayList;

public class ExtTarifdaten implements Serializable {

	private static final long serialVersionUID = 2324260729548769723L;

    ArrayList<Tarif> tarifliste = null;

    public ArrayList<Tarif> getTarifliste() {
        return tarifliste;
    }

    public void setTarifliste(ArrayList<Tarif> tarifliste) {
        this.tarifliste = tarifliste;
    }

    public void writeTarifliste(String s) {
    }
}
