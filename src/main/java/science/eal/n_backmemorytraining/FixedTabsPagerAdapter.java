package science.eal.n_backmemorytraining;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class FixedTabsPagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Fragment> pages = new ArrayList<>();
    private WeakReference<Context> contextRef;

    public FixedTabsPagerAdapter(@NonNull FragmentManager fm, Context context) {
        // Only the visible page is moved to RESUMED, and the other pages stop at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        contextRef = new WeakReference<>(context);
    }

    /**
     * Removing a page clears its cache slot, so getItem creates it again and the other pages keep
     * their positions. Positions past the end are ignored.
     */
    public void removePage(int position) {
        if (pages.size() >= position + 1) {
            if (pages.get(position) != null) {
                pages.set(position, null);
            }
        }
    }


    @Override
    public int getCount() {
        // There are always three tabs, and getItem and getPageTitle only handle positions 0-2.
        return 3;
    }


    /**
     * pages caches one fragment per position. Positions below the one asked for are held open
     * with null, because a restored pager can ask for a later tab first.
     */
    @Override
    public Fragment getItem(int position) {
        while (pages.size() < position)
            pages.add(null);

        switch (position) {
            case 0:
                //Create the home fragment
                if (pages.size() == 0) {
                    pages.add(position, new HomeFragment());

                }
                if (pages.get(position) == null) {
                    pages.set(position, new HomeFragment());
                }
                return pages.get(0);

            case 1:
                //Create the progress fragment
                if (pages.size() <= 1) {
                    pages.add(position, new ProgressFragment());
                }
                if (pages.get(position) == null) {
                    pages.set(position, new ProgressFragment());
                }
                return pages.get(1);

            case 2:
                //Create the records fragment
                if (pages.size() <= 2) {
                    pages.add(2, new RecordsFragment());
                }
                if (pages.get(position) == null) {
                    pages.set(2, new RecordsFragment());
                }
                return pages.get(2);
        }
        return null;
    }


    @Override
    public int getItemPosition(@NonNull Object object) {
        // A fragment that is no longer in pages, for example after removePage, returns
        // POSITION_NONE, so the pager drops it and asks getItem again.
        int index = pages.indexOf(object);

        if (index == -1) {
            return POSITION_NONE;
        } else {
            return index;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {

        switch (position) {
            case 0:
                return contextRef.get().getString(R.string.fragment_home);
            case 1:
                return contextRef.get().getString(R.string.fragment_progress);
            case 2:
                return contextRef.get().getString(R.string.fragment_records);
        }
        return null;
    }
}
