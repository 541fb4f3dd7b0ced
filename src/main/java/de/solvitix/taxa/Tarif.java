package de.solvitix.taxa;

import java.io.Serializable;

/**
*
* Die Klasse beinhaltet alle Daten und Funktionen zur Berechnung der Fahrpreises. Jedes Element des Tarifxml ist in dieser Klasse abgelegt.
*
*/
public class Tarif implements Serializable {

    /**
     * Works on a copy whose arrays are one entry longer. The extra kmstart entry is
     * Long.MAX_VALUE, so the last band has no upper end. kmstart must be at least as long as
     * kmpreis.
     */
    int tarifid;
    String tarifname;
    long grundpreis;
    long kmpreis[];
    long kmstart[];
    long kmtaktung;
    String minspeedmodus;
    double minspeed;
    String wartezeitmodus;
    long wartepreis;
    long karrenzzeit;
    long wartetaktung;
    boolean active;
    long zuschlag;

    Tarif tmp;

    public Tarif() {
        tarifid = 0;
        tarifname = "";
        grundpreis = 0L;
        kmtaktung = 0L;
        minspeedmodus = "fix";
        minspeed = 8.0d;
        wartezeitmodus="normal";
        wartepreis=0L;
        karrenzzeit=0L;
        wartetaktung=0L;
        active = true;
        zuschlag = 0L;
        tmp=null;
    }

    long streckenpreis;
    long wartezeitpreis;

    /**
     * Initialisierung des Tarifs
     */
    public Tarif initTmpTarif() {
        tmp=new Tarif();

        tmp.kmpreis=new long[kmpreis.length+1];
        tmp.kmstart=new long[kmstart.length+1];

        for (int i=0;i<kmpreis.length;i++){
            tmp.kmpreis[i]=kmpreis[i];
            tmp.kmstart[i]=kmstart[i];
            // A start that does not rise above the previous one becomes Long.MAX_VALUE. This
            // leaves the previous band without an upper end.
            if (i>0&&tmp.kmstart[i]<=tmp.kmstart[i-1]){
                tmp.kmstart[i]=Long.MAX_VALUE;
            }
        }

        tmp.kmstart[kmpreis.length]=Long.MAX_VALUE; //hier den letzten count festlegen

        return tmp;

    }


    public long getPreis(long strecke, long wartezeit) { //strecke in meter, wartezeit in ms
        streckenpreis = 0L;
        tmp = initTmpTarif();
        long preis = grundpreis;

        //hier wird der Preis ermittelt
        //nun wird geschaut, ob weitere Kosten anfallen

        for (int i = 0; i < (tmp.kmpreis.length - 1); i++) {

            long tmplaenge = tmp.kmstart[i + 1] - tmp.kmstart[i];
            if (tmplaenge >= strecke) tmplaenge = strecke;
            // kmpreis is per 1000 m. Example: kmstart {0,5000}, kmpreis {200,150} and 7000 m give
            // 200*5000/1000 + 150*2000/1000 = 1300.
            streckenpreis = streckenpreis + tmp.kmpreis[i] * tmplaenge / 1000L;
            strecke = strecke - tmplaenge;

        }

        //Taktung für den Streckenpreis
        streckenpreis = taktung(streckenpreis, kmtaktung);
        // wartepreis is per hour and wartezeit is in ms. Example: 3000 for 120000 ms gives 100
        // before rounding.
        wartezeitpreis = taktung(wartepreis * wartezeit / 1000L / 60L / 60L, wartetaktung);
        preis = preis + streckenpreis;
        preis = preis + wartezeitpreis;

        return preis;
    }

    /**
     * Berechnet die Mindestgeschwindigkeit
     */
    public float getMinSpeed(long strecke) {
        tmp = initTmpTarif();
        float retval = 0.0f;
        switch (minspeedmodus) {
            case "fix":
                retval = (float) (minspeed / 3.6); //Umrechung von km/h in m/s
                break;
            case "auto":
                long tmkm = 0L;
                for (int i = 0; i < tmp.kmstart.length; i++) {
                    if (tmp.kmstart[i] > strecke) {
                        tmkm = tmp.kmpreis[i - 1];
                        break;
                    }
                }
                // This is the speed at which the band's price per km earns wartepreis per hour, in
                // m/s. Example: 3000 / 200 = 15 km/h, which is 4.17 m/s. Needs kmstart[0] <=
                // strecke.
                retval = ((float) wartepreis) / tmkm / 3.6F;
                break;
            case "aus":
                // -1 makes every speed count as driving.
                retval = -1.0f;
                break;
        }//Switch
        return retval;
    }

    /**
     * Rounds down to a multiple of t, so 1370 with t 50 gives 1350. A t of 0, the constructor
     * default, leaves the value unrounded.
     */
    private long taktung(long value, long t) {
        return t == 0 ? value : (value / t) * t;
    }

}
