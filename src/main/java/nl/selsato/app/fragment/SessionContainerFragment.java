package nl.selsato.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

import nl.selsato.app.R;
import nl.selsato.app.data.ACEDBHelper;

/**
 * Container for session overview and detail fragments.
 */
public class SessionContainerFragment extends Fragment {

    private final String LOG_TAG = SessionContainerFragment.class.getSimpleName();

    private Context mContext;
    private ACEDBHelper mDbHelper;
    private View mRootView;
    FragmentManager mChildFragmentManager;

    /**
     * Inflate the container and show the session detail or overview fragment.
     */
    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {
        /* Init context */
        mContext = getContext();

        /* And database reference */
        mDbHelper = new ACEDBHelper(mContext);
        
        /* Inflate the fragment. */
        mRootView = inflater.inflate(
                R.layout.fragment_session_container,
                container,
                false);

        /* Fragment manager of this container fragment */
        mChildFragmentManager = getChildFragmentManager();

        /* Is a session selected? Then show its details, otherwise the overview */
        Bundle data = getArguments();
        // Arguments must be set on this fragment, because data is used without a null check. A
        // missing "sessionRowID" defaults to -1 and selects the overview.
        if (data.getLong("sessionRowID", -1) != -1) {
            // The whole argument bundle, including "sessionRowID", is handed on to the detail
            // fragment.
            setActiveFragment(SessionDetailFragment.class, data, "none");
        } else {
            setActiveFragment(SessionOverviewFragment.class, null, "none");
        }

        return mRootView;
    }

    /**
     * Switch to session overview or detail fragment
     * @param fragmentClass
     * @param data
     * @param animation Animate "left_right" or inverse of it. If left_right, then right new fragment
     *                  in from right screen, left current fragment out to left screen. If "none"
     *                  then no animation transition.
     */
    public void setActiveFragment(Class fragmentClass, Bundle data, String animation) {
        Fragment fragment = null;

        try {
            // The fragment class needs a public no-argument constructor. If creation fails,
            // fragment stays null and setArguments below throws.
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        fragment.setArguments(data);

        // Insert the fragment by replacing any existing fragment
        FragmentTransaction fragmentTransaction = mChildFragmentManager.beginTransaction();
        // "none" skips animations and "left_right" slides the new fragment in from the right. Any
        // other value uses the mirrored set. The last two animations are used when the back stack
        // pops this entry.
        if (!Objects.equals(animation, "none")) {
            if (Objects.equals(animation, "left_right")) {
                fragmentTransaction.setCustomAnimations(
                        R.anim.enter_from_right,R.anim.exit_to_left,
                        R.anim.enter_from_left,R.anim.exit_to_right);
            } else {
                fragmentTransaction.setCustomAnimations(
                        R.anim.enter_from_left,R.anim.exit_to_right,
                        R.anim.enter_from_right,R.anim.exit_to_left);
            }
        }
        fragmentTransaction.replace(R.id.session_container_content, fragment );
        // Every switch made while the container shows its view is added to the back stack, so back
        // undoes them one at a time. The one from onCreateView is the base and is not undone.
        if (getView() != null) {
            fragmentTransaction.addToBackStack( null );
        }
        // commit() is asynchronous, so the new fragment is not in place when this method returns.
        fragmentTransaction.commit();
    }

}
