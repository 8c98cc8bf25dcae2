package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garsavex.R;
import com.garsavex.activities.dialogs.AbstractDialogFragment;

/**
 * A dialog that shows another fragment (the nested fragment) as its content.
 */
public class ContainerDialogFragment extends AbstractDialogFragment {
    private Fragment mNestedFragment;

    public static ContainerDialogFragment newInstance(Fragment nestedFragment) {
        ContainerDialogFragment dialog = new ContainerDialogFragment();
        dialog.mNestedFragment = nestedFragment;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout content = new FrameLayout(getActivity());
        content.setId(R.id.ContainerDialogFragment_Content);

        // After a recreation the child fragment manager brings the nested fragment back itself.
        if (savedInstanceState == null && mNestedFragment != null) {
            getChildFragmentManager().beginTransaction().add(R.id.ContainerDialogFragment_Content, mNestedFragment).commit();
        }
        return content;
    }

    /** The fragment shown in this dialog, or null. */
    public Fragment getNestedFragment() {
        Fragment fragment = isAdded() ? getChildFragmentManager().findFragmentById(R.id.ContainerDialogFragment_Content) : null;
        return fragment != null ? fragment : mNestedFragment;
    }
}
