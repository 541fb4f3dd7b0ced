/*
 * Shows the tariff list in a ListView and lets the user open a tariff for editing or reorder
 * tariffs by drag and drop. initTarifliste builds a new MyCustomAdapter over
 * MainActivity.tarifliste and runs an empty filter, which fills the adapter and the shared field
 * filteredList. A tap stores the chosen tariff in TaxameterService and switches the pager to the
 * detail page. A long press stores the row's tariff in dragtarif and starts a drag. Each row's
 * ItemOnDragListener knows its own tariff, and on a drop it asks helper to reorder, rebuilds the
 * list and saves. Row positions index filteredList, so the adapter contents and that field must
 * stay in step.
 */
package de.solvitix.taxa;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class FragmentTarifuebersicht  extends Fragment{
    View view;
    ListView listView;
    MyCustomAdapter dataAdapter=null;
    /**
     * Shared by the adapter and the long-click listener. The adapter constructor fills it with a
     * copy, and publishResults replaces it with each filter result. getView and onItemLongClick
     * both read it by list position.
     */
    private ArrayList<Tarif> filteredList;
    // helper zum Umsortieren und Speichern der Tarife,
    // falls es innerhalb der Tarifliste zu drag&drop der Tarifzeilen kommt.
    Helper helper = new Helper();



    /**
     * Fragments need a public no-argument constructor so the framework can create them again on
     * its own.
     */
    public FragmentTarifuebersicht(){
        // leerer Constructor
    }

    ViewGroup container;
    LayoutInflater inflater;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater=inflater;
        this.container=container;
        this.view = inflater.inflate(R.layout.tarif_uebersicht, container, false);
        // This local ListView only receives the long-click listener. The field listView is set
        // later in initTarifliste, where the click listener and the adapter are attached.
        final ListView listView = view.findViewById(R.id.tarifliste);
        listView.setOnItemLongClickListener(myOnItemLongClickListener);
        view.setOnDragListener(myOnDragListener);
        super.onCreate(savedInstanceState);
        // Publishes this instance through a static field so that code in MainActivity can reach
        // the fragment.
        MainActivity.fTarifübersicht = this;
        setRetainInstance(true);
        setHasOptionsMenu(true); // we need options menu in the app bar
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.displayData();
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void updateMenu() {
        // The menu is reset and then only entry 3 is switched on. invalidateOptionsMenu makes the
        // activity build the app bar menu again from these flags.
        MainActivity.main.clearMenu();
        MainActivity.main.menuepunkt[3] = true;
        MainActivity.main.invalidateOptionsMenu();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Called when the pager page changes. Becoming visible sets the flag, updates the menu and
        // shows the bars, while becoming hidden only clears the flag.
        if(isVisibleToUser) {
            MainActivity.FragmentTarifübersichtvisible=true;
            updateMenu();
            MainActivity.main.showbars(true);
        }else{
            MainActivity.FragmentTarifübersichtvisible=false;
        }
    }

    public void displayData() {
        initTarifliste();
    }


    // hier Tarifliste initialisieren
    public void initTarifliste() {
        // warte solange bis Tarifliste in MainActivity initialisiert wurde
        while(MainActivity.tarifliste==null)
        {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Every call makes a new adapter and filter. displayData after a drop therefore rebuilds
        // the list from the reordered MainActivity.tarifliste.
        dataAdapter = new MyCustomAdapter(MainActivity.main, R.layout.tarifzeile, MainActivity.tarifliste);
        listView = view.findViewById(R.id.tarifliste);
        if(listView!=null) {
            // Assign adapter to ListView
            listView.setAdapter(dataAdapter);
            listView.setTextFilterEnabled(true);
            // An empty constraint takes the else branch of performFiltering. publishResults then
            // copies all tariffs into the adapter.
            dataAdapter.getFilter().filter("");

            // ListView Item Click Listener
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // ListView angeklickten Element extrahieren
                    Tarif t1 = (Tarif) parent.getItemAtPosition(position);
                    // gewählten Tarif für die Bearbeitung vormerken
                    TaxameterService.tarifedit = MainActivity.tarifliste.get(t1.tarifid-1);
                    TaxameterService.tarif_index_edit=t1.tarifid-1;
                    // Tarifdetailfragment mit den Daten des angeklickten Tarifs bestücken
                    MainActivity.fTarifdetail.displayData();
                    // Und in den Tarifdetailbildschirm wechseln
                    MainActivity.main.viewPager.setCurrentItem(3,true);
                }

            });
        }
    }


    public class MyCustomAdapter extends ArrayAdapter<Tarif> {
        private ArrayList<Tarif> original;
        private TarifFilter filter;

        /**
         * Copies the list into filteredList and into original, so every filter run starts from the
         * contents the list had when the adapter was made.
         */
        public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<Tarif> tarifliste) {
            super(context, textViewResourceId, tarifliste);
            filteredList = new ArrayList<>();
            original = new ArrayList<>();
            if(tarifliste!=null) {
                filteredList.addAll(tarifliste);
                original.addAll(tarifliste);
            }


        }

        @Override
        public Filter getFilter(){
            if(filter == null){
                filter = new TarifFilter();
            }
            return filter;
        }


        private class TarifFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();

                // Both branches give every tariff in original. A non-empty constraint yields a new
                // list with all of them, and an empty one yields original itself.
                if(constraint != null && constraint.toString().length() > 0)
                {
                    // es wird nicht gefiltert, alle Tarife werden übernommen
                    ArrayList<Tarif> filteredItems = new ArrayList<Tarif>();

                    for(Tarif t : original)
                    {
                        filteredItems.add(t);
                    }
                    result.count = filteredItems.size();
                    result.values = filteredItems;
                }
                else
                {
                    // nichts zum filtern übergeben
                    synchronized(this)
                    {
                        result.values = original;
                        result.count = original.size();
                    }
                }
                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // results.values can be original itself. ArrayAdapter keeps the list passed to
                // super as its data, so clear and add rewrite MainActivity.tarifliste from this
                // result.
                filteredList = (ArrayList<Tarif>)results.values;
                notifyDataSetChanged();
                clear();
                for(int i = 0, l = filteredList.size(); i < l; i++) {
                    add(filteredList.get(i));
                }
                notifyDataSetInvalidated();
            }
        }


        /**
         * Holds the five TextViews of a row so that a recycled row view skips the findViewById
         * lookups.
         */
        private class ViewHolder {
            TextView tarifid;
            TextView grundpreis;
            TextView tarifbez;
            TextView zuschlag;
            TextView ftzuschlag;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) MainActivity.main.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.tarifzeile, null);

                holder = new ViewHolder();
                holder.tarifid = convertView.findViewById(R.id.tarif_id);
                holder.grundpreis = convertView.findViewById(R.id.grund);
                holder.tarifbez = convertView.findViewById(R.id.tarif_bez);
                holder.ftzuschlag = convertView.findViewById(R.id.zuschlag_txt);
                holder.zuschlag = convertView.findViewById(R.id.zuschlag_wert);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Tarif t = filteredList.get(position);
            holder.tarifid.setText("" + t.tarifid);
            // Prices are stored as whole cents. For example, grundpreis 350 becomes 3.5 before
            // df2nk formats it, and zuschlag is converted the same way.
            double preis = (double) t.grundpreis / 100;
            holder.grundpreis.setText("" + MainActivity.df2nk.format(preis));
            holder.tarifbez.setText(t.tarifname);
            preis = (double) t.zuschlag / 100;
            holder.zuschlag.setText("" + MainActivity.df2nk.format(preis));
            // markiere aktuellen tarif

            if (TaxameterService.tarifrunning != null) {
                if (t.tarifid == TaxameterService.tarifrunning.tarifid) {
                    convertView.setBackgroundColor(MainActivity.main.runColor);
                } else {
                    convertView.setBackgroundColor(MainActivity.main.normColor);
                }
            }
            // nun noch preis bzw. zuschlagstext setzen
            holder.ftzuschlag.setText(MainActivity.main.getResources().getString(R.string.ft_zuschlagtxt));
            // Tarif im deaktiven Fall grau anzeigen
            if(t.active) {
                holder.tarifid.setTextColor(Color.WHITE);
                holder.grundpreis.setTextColor(Color.WHITE);
                holder.tarifbez.setTextColor(Color.WHITE);
                holder.ftzuschlag.setTextColor(Color.WHITE);
                holder.zuschlag.setTextColor(Color.WHITE);
            }else{
                holder.tarifid.setTextColor(Color.DKGRAY);
                holder.grundpreis.setTextColor(Color.DKGRAY);
                holder.tarifbez.setTextColor(Color.DKGRAY);
                holder.ftzuschlag.setTextColor(Color.DKGRAY);
                holder.zuschlag.setTextColor(Color.DKGRAY);
            }


            // A new listener is attached each time the row is bound, so a recycled view always
            // drops onto the tariff it currently shows.
            convertView.setOnDragListener(new ItemOnDragListener(filteredList.get(position)));
            return convertView;
        }
    }


    AdapterView.OnItemLongClickListener myOnItemLongClickListener
            = new AdapterView.OnItemLongClickListener(){
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            // The dragged tariff is kept in a field because the drop handler reads dragtarif, not
            // the drag's local state. The clip data is empty.
            dragtarif = filteredList.get(position);
            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
            v.startDrag(data, shadowBuilder, dragtarif, 0);
            return true;
        }
    };



    Tarif dragtarif;

    /**
     * Installed on every row view and bound to that row's tariff, which becomes the drop target.
     */
    class ItemOnDragListener implements View.OnDragListener {
        Tarif droptarif;

        public ItemOnDragListener(Tarif droptarif) {
            this.droptarif = droptarif;
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {
            int dragEvent = event.getAction();
            switch (dragEvent) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    Log.d("FragTarifübersicht", "DROP ACTION_DRAG_ENTERED: " + droptarif.tarifname + " at ");
                    Log.d("FragTarifübersicht", "FirtsVisiblePosition="+listView.getFirstVisiblePosition());
                    // Compares tarifid - 1 with the visible positions, so tariffs are again
                    // treated as sitting at position tarifid - 1. For example, with the first
                    // visible position 5 and tarifid 6, the list is shifted by 60 px and position
                    // 3 is selected.
                    if((droptarif.tarifid-1)==listView.getFirstVisiblePosition()){
                        Log.d("FragTarifübersicht", "---------------------------------> Scroll up");
                        if(listView.getFirstVisiblePosition()>0)
                        {
                            listView.scrollBy(0,60);
                            listView.setSelection(listView.getFirstVisiblePosition()-2);
                        }
                    }
                    if((droptarif.tarifid-1)==listView.getLastVisiblePosition()){
                        Log.d("FragTarifübersicht", "---------------------------------> Scroll down");
                        // Only scrolls when rows are left below the last visible one.
                        if (listView.getLastVisiblePosition()<(MainActivity.tarifliste.size()-1)){
                            listView.scrollBy(0,60);
                        }
                    }
                    break;
                case DragEvent.ACTION_DROP:

                    // Dropping a tariff onto itself changes nothing. Otherwise the order is
                    // reorder, then redisplay, then save, so the saved data matches what is shown.
                    if((dragtarif.tarifid!=droptarif.tarifid)) {
                            // hier Code um Tarifliste neu zu sortieren
                            helper.reorgTarif(dragtarif, droptarif);
                            displayData();
                            helper.saveTarifdaten();
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                default:
                    break;
            }
            // Returning true for every action, including ACTION_DRAG_STARTED, keeps this view
            // receiving the later ENTERED and DROP events of the drag.
            return true;
        }
    }

    /**
     * Handles no action, but returns true so the fragment's root view takes part in every drag.
     */
    View.OnDragListener myOnDragListener
            = new View.OnDragListener() {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                case DragEvent.ACTION_DROP:
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                default:
                    break;
            }

            return true;
        }
    };




}
