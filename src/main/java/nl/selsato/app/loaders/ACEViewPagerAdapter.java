/*
 * Serves a list of fragments to a pager and gives each fragment the same argument bundle when the
 * pager asks for it. Fragments must be registered through addFragment before the pager uses the
 * adapter, since getCount and getItem read only that list.
 */
package nl.selsato.app.loaders;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ACEViewPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final Bundle mCurrentFragmentParameters;

    public ACEViewPagerAdapter(FragmentManager fm, Bundle currentFragmentParameters) {
        super(fm);
        mCurrentFragmentParameters = currentFragmentParameters;
    }

    @Override
    public Fragment getItem(int position) {
        // Set parameters and return the fragment at this position
        Fragment fragment = mFragmentList.get(position);
        // Each position receives the one bundle passed to the constructor.
        fragment.setArguments(mCurrentFragmentParameters);
        return fragment;
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    public void addFragment(Fragment fragment) {
        mFragmentList.add(fragment);
    }

    @Override
    public int getItemPosition(Object object) {
        // The value POSITION_NONE invalidates all fragments
        // causing them to be rebuilt from scratch.
        return POSITION_NONE;
    }
}
