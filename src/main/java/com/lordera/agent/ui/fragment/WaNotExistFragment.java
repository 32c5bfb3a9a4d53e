/*
 * Shows a fixed notice whose text depends on whether the session is an agent. onCreateView
 * inflates the layout and finds the text view, and onViewStateRestored picks the text from a
 * string array.
 */
package com.lordera.agent.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lordera.agent.R;
import com.lordera.agent.util.SessionManager;

public class WaNotExistFragment extends Fragment {

    private TextView tvDescription;
    /**
     * The root view is kept so onViewStateRestored can reach resources through it.
     */
    private View v;

    public static WaNotExistFragment newInstance() {
        WaNotExistFragment fragment = new WaNotExistFragment();
        Bundle args = new Bundle();
        args.putString("class_name", fragment.getClass().getSimpleName());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_wa_not_exist, container, false);

        findView(v);

        return v;
    }

    private void findView(View view) {
        tvDescription = view.findViewById(R.id.tv_description);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        String[] arrayText = v.getResources().getStringArray(R.array.wa_blank_not_exist);
        // Index 1 is used for agents and 0 otherwise, so the array needs two entries. Setting the
        // text here reapplies it on every view recreation, after any restored state.
        tvDescription.setText(arrayText[SessionManager.isAgent() ? 1 : 0]);
    }
}
