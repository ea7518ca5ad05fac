package app.common;

import androidx.fragment.app.Fragment;

/**
 * Overrides onResume only to call the superclass version and adds nothing else.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
    }

    /** Sets the host's title; HomeActivity sets it from the navigation item for the others. */
    public void updateTitle() {
    }
}
