/*
 * Shows a fixed layout with no data or behaviour of its own. The static factory only builds an
 * instance, and onCreateView inflates the layout.
 */
package com.lordera.agent.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lordera.agent.R;

public class EmptyBlankFragment extends Fragment {

    public static EmptyBlankFragment newInstance() {
        return new EmptyBlankFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_empty_blank, container, false);
    }
}
