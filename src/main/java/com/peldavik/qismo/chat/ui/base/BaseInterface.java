/*
 * Hook methods that BaseActivity and BaseFragment call at fixed lifecycle points. The holder class
 * and both nested interfaces are package-private, so they are reached through those base classes.
 */
package com.peldavik.qismo.chat.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

class BaseInterface {
    interface BaseActivityInterface {

        /**
         * Layout resource id that the base activity inflates before any other hook runs.
         */
        int getLayout();

        void initComponent(Bundle savedInstanceState);

        void findView();

        void listener();

        void initView();


    }

    interface BaseFragmentInterface {

        int getLayout();

        void initComponent(Context context);

        void initViewComponent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

        void findView(View view);

        void listener();

        void initView();
    }

}
