package de.solvitix.taxa;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The five pages of the pager. The one-argument constructor keeps setUserVisibleHint calls, which
 * the fragments rely on. Page 3 is the tariff detail.
 */
public class MainViewPagerAdapter extends FragmentPagerAdapter {

    public MainViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FragmentTaxameter();
            case 1:
                return new FragmentDetaildaten();
            case 2:
                return new FragmentTarifuebersicht();
            case 3:
                return new FragmentTarifdetail();
            default:
                return new FragmentEinstellungen();
        }
    }

    @Override
    public int getCount() {
        return 5;
    }
}
