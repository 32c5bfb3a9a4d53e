/*
 * Two setup contracts for screens, one for fragments and one for activities. Each supplies a
 * layout resource id, an initialisation step and a view-lookup step; the fragment variants also
 * receive the inflater, container and saved state, and a root view to search.
 */
package com.lordera.agent.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseInterface {

    public interface FragmentInterface {
        int getLayout();
        void initComponent(LayoutInflater layoutInflater,
                           ViewGroup viewGroup,
                           Bundle savedInstance);
        void findView(View view);
    }

    public interface ActivityInterface {
        int getLayout();
        void initComponent(Bundle savedInstanceState);
        void findView();
    }
}
