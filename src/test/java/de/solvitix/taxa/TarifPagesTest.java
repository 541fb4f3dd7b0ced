/*
 * Works the tariff list page and the tariff detail page of the started app. It covers how rows
 * show the tariffs, opening a row, reordering by drag and drop, and adding, editing and deleting
 * tariffs. The helpers reach page 2 by way of page 1, build rows straight from the list adapter,
 * and read the stored tariff file back, so each change is checked both in MainActivity.tarifliste
 * and on disk. The default list holds Stadt, Nacht, Großraum and Flughafen in that order, with
 * Großraum inactive, and several tests rely on that order.
 */
package de.solvitix.taxa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** Tariff list and tariff detail pages. */
@RunWith(RobolectricTestRunner.class)
public class TarifPagesTest {
    Host host = new Host();
    MainActivity a;

    @After
    public void tearDown() {
        Host.reset();
    }

    /**
     * Visits page 1 before page 2 and returns the overview page's ListView.
     */
    private ListView list() {
        a = host.start();
        host.page(1);
        FragmentTarifuebersicht f = (FragmentTarifuebersicht) host.page(2);
        return f.listView;
    }

    /**
     * Builds the row through the adapter with no view to reuse, so it reflects the current list
     * even for a row not laid out on screen.
     */
    private View row(ListView l, int position) {
        return l.getAdapter().getView(position, null, l);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private ArrayList<Tarif> saved() throws Exception {
        return ((ExtTarifdaten) a.helper.loadData(a.rootpath + "/data/tarifdaten.ser")).getTarifliste();
    }

    private String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void listShowsTariffsMarksRunningGreysInactiveAndOpensDetail() {
        ListView l = list();
        assertEquals(4, l.getAdapter().getCount());
        View stadt = row(l, 0);
        assertEquals("1", text(stadt, R.id.tarif_id));
        assertEquals("Stadt", text(stadt, R.id.tarif_bez));
        assertEquals("3.90", text(stadt, R.id.grund));
        assertEquals("0.00", text(stadt, R.id.zuschlag_wert));
        // The running tariff's row gets runColor. The inactive Großraum row keeps normColor with
        // dark grey text, while an active tariff's name is white.
        assertEquals(a.runColor, ((ColorDrawable) stadt.getBackground()).getColor());
        View gross = row(l, 2);
        assertEquals(a.normColor, ((ColorDrawable) gross.getBackground()).getColor());
        assertEquals(Color.DKGRAY, ((TextView) gross.findViewById(R.id.tarif_bez)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) stadt.findViewById(R.id.tarif_bez)).getCurrentTextColor());

        // Clicking the Nacht row moves the pager to detail page 3, which shows that tariff in
        // display mode.
        l.performItemClick(row(l, 1), 1, 1);
        Host.idle();
        assertEquals(3, a.viewPager.getCurrentItem());
        assertEquals("Nacht", MainActivity.fTarifdetail.detname.getText().toString());
        assertFalse(MainActivity.fTarifdetail.detname.isEnabled());
    }

    /** Drags the row at from onto the row at to, the way the system hands the events to the window. */
    private void dragAndDrop(ListView l, int from, int to) {
        View source = l.getChildAt(from);
        // The long click starts the drag the way a user's press would.
        l.getOnItemLongClickListener().onItemLongClick(l, source, from, from);
        int[] at = new int[2];
        // The drop point is one pixel inside the target row's top-left corner in window
        // coordinates, so it falls on that row.
        l.getChildAt(to).getLocationInWindow(at);
        View window = a.getWindow().getDecorView();
        // Both events go to the decor view, which hands them down to the list; a view is delivered
        // a drop only after it has taken part in DRAG_STARTED, so that event comes first.
        window.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 0, 0, 0, 0, 0, null, null, null, null, null, false));
        window.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, at[0] + 1, at[1] + 1, 0, 0, 0, null, null, null, null, null, false));
        Host.idle();
    }

    @Test
    public void dropOnAnotherRowReordersAndSaves() throws Exception {
        ListView l = list();
        // Flughafen is moved from index 3 onto index 1, which pushes Nacht and Großraum down one
        // place. The ids are then renumbered 1 to 4 in the new order, in memory, on disk and in
        // the rows.
        dragAndDrop(l, 3, 1);
        String[] order = {"Stadt", "Flughafen", "Nacht", "Großraum"};
        for (int i = 0; i < 4; i++) {
            assertEquals(order[i], MainActivity.tarifliste.get(i).tarifname);
            assertEquals(i + 1, MainActivity.tarifliste.get(i).tarifid);
            assertEquals(order[i], saved().get(i).tarifname);
            assertEquals(order[i], text(row(l, i), R.id.tarif_bez));
        }
    }

    @Test
    public void menuNewAddsTariffAndOpensItForEditing() {
        list();
        // New adds a fifth tariff at the end and makes it tarifedit. It opens page 3 in edit mode
        // with save shown and edit hidden, and the new row shows id 5.
        shadowOf(a).clickMenuItem(R.id.action_neu);
        Host.idle();
        assertEquals(5, MainActivity.tarifliste.size());
        assertSame(MainActivity.tarifliste.get(4), TaxameterService.tarifedit);
        assertEquals(3, a.viewPager.getCurrentItem());
        assertTrue(MainActivity.fTarifdetail.detname.isEnabled());
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.action_speichern).isVisible());
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.action_bearbeiten).isVisible());
        assertEquals("5", text(row(MainActivity.fTarifübersicht.listView, 4), R.id.tarif_id));
    }

    @Test
    public void detailEditCancelSaveAndRestart() throws Exception {
        list();
        host.page(3);
        FragmentTarifdetail d = MainActivity.fTarifdetail;
        assertFalse(d.detname.isEnabled());
        // Cancel restores Stadt and leaves edit mode; a refused save keeps edit mode and leaves
        // the file unchanged.
        shadowOf(a).clickMenuItem(R.id.action_bearbeiten);
        assertTrue(d.detname.isEnabled());
        d.detname.setText("Taxi");
        shadowOf(a).clickMenuItem(R.id.action_abbruch);
        assertEquals("Stadt", d.detname.getText().toString());
        assertFalse(d.detname.isEnabled());

        shadowOf(a).clickMenuItem(R.id.action_bearbeiten);
        d.detname.setText("");
        shadowOf(a).clickMenuItem(R.id.action_speichern);
        assertEquals(a.getString(R.string.message007), lastMessage());
        assertTrue(d.detname.isEnabled());
        assertEquals("Stadt", saved().get(0).tarifname);

        d.detname.setText("Taxi");
        // 4.20 is stored as 420, and because the edited tariff is the running Stadt, tarifrunning
        // shows the new price at once.
        d.detgrundpreis.setText("4.20");
        shadowOf(a).clickMenuItem(R.id.action_speichern);
        assertFalse(d.detname.isEnabled());
        assertEquals(420, TaxameterService.tarifrunning.grundpreis);
        assertEquals("Taxi", saved().get(0).tarifname);

        // A new start after destroy loads Taxi and 420 from the file.
        host.ac.pause().stop().destroy();
        new Host().start();
        assertEquals("Taxi", MainActivity.tarifliste.get(0).tarifname);
        assertEquals(420, MainActivity.tarifliste.get(0).grundpreis);
    }

    @Test
    public void deleteAfterQuestionButNotTheRunningTariffWhichGoesOnRunning() throws Exception {
        list();
        host.warmUp(0);
        // After a fix, two tariff clicks make Flughafen the running tariff.
        MainActivity.fTaxameter.tarifButton.performClick();
        MainActivity.fTaxameter.tarifButton.performClick();
        assertEquals("Flughafen", TaxameterService.tarifrunning.tarifname);
        host.page(3);
        // Deleting the running tariff is refused with message029 only after its question is
        // confirmed, and the list stays at 4.
        TaxameterService.tarifedit = TaxameterService.tarifrunning;
        shadowOf(a).clickMenuItem(R.id.action_loesch);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(a.getString(R.string.message029), lastMessage());
        assertEquals(4, MainActivity.tarifliste.size());

        // Index 1 is Nacht; after the delete Großraum moves up into index 1 and the file holds 3
        // tariffs.
        TaxameterService.tarifedit = MainActivity.tarifliste.get(1);
        shadowOf(a).clickMenuItem(R.id.action_loesch);
        AlertDialog frage = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.ft_tarifloeschfrage), shadowOf(frage).getMessage().toString());
        frage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(3, MainActivity.tarifliste.size());
        assertEquals("Großraum", MainActivity.tarifliste.get(1).tarifname);
        assertEquals(3, saved().size());

        // The two mode clicks give FAHRT then KASSE, and the tariff click in KASSE ends the trip
        // in FREI without changing Flughafen. The next click steps on to Stadt, since Nacht is
        // gone and Großraum is inactive.
        MainActivity.fTaxameter.modusButton.performClick();
        MainActivity.fTaxameter.modusButton.performClick();
        MainActivity.fTaxameter.tarifButton.performClick();
        assertEquals("FREI", TaxameterService.modus);
        assertEquals("Flughafen", TaxameterService.tarifrunning.tarifname);
        MainActivity.fTaxameter.tarifButton.performClick();
        assertEquals("Stadt", TaxameterService.tarifrunning.tarifname);
    }
}
