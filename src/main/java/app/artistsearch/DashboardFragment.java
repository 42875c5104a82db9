/*
 * Hosts the dashboard layout, puts HomeFragment in R.id.fragment_dash when created, and through
 * showFragment lets callers switch the fragment in that container while keeping the action bar
 * title in step with it.
 */
package app.artistsearch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obmetra.santali.MainActivity;
import com.obmetra.santali.R;

public class DashboardFragment extends Fragment {

    private FragmentManager fragmentManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        setHasOptionsMenu(true);
        
        // Cached so showFragment uses the same manager that placed this fragment.
        fragmentManager = getFragmentManager();

        showFragment(new HomeFragment(), getString(R.string.home));

        return view;

    }

    /**
     * Only a title equal to getString(R.string.search) takes the branch using hide, add and addToBackStack. Every
     * other title, including home from onCreateView, goes through replace.
     */
    public void showFragment(Fragment fragment, String title) {

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        if (title.equals(getString(R.string.search))) {
            // Hides the fragment whose index equals the back stack count, for example index 0 when
            // the stack is empty.
            transaction.hide(fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount()));
            transaction.add(R.id.fragment_dash, fragment, title);
            transaction.addToBackStack(title);
        } else {
            // Replace removes what the container held before, and this transaction adds no back
            // stack entry.
            transaction.replace(R.id.fragment_dash, fragment, title);
        }

        transaction.commit();

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);

    }
}
