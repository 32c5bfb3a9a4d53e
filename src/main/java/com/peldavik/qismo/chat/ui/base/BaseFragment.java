/*
 * Base class for fragments that maps lifecycle callbacks onto BaseFragmentInterface hooks.
 * onAttach stores the context and calls initComponent. onCreateView inflates getLayout(), then
 * calls initViewComponent and findView. onViewCreated calls initView, and onActivityCreated calls
 * listener. The static generateInstance helpers tag the arguments bundle with the fragment's
 * simple class name.
 */
package com.peldavik.qismo.chat.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment implements BaseInterface.BaseFragmentInterface {
    public static final String CLASS_NAME = "class_name";

    protected Context context;
    protected View v;

    /**
     * Starts from an empty Bundle, so any arguments already set on t are replaced.
     */
    protected static <T extends Fragment> T generateInstance(T t) {
        return generateInstance(t, new Bundle());
    }

    /**
     * The caller's bundle is modified in place: CLASS_NAME is added, overwriting any existing
     * value, and the caller's other keys are kept. For a class named FooFragment, the arguments
     * then hold class_name=FooFragment.
     */
    protected static <T extends Fragment> T generateInstance(T t, Bundle bundle) {
        bundle.putString(CLASS_NAME, t.getClass().getSimpleName());
        t.setArguments(bundle);
        return t;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        initComponent(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        v = inflater.inflate(getLayout(), container, false);
        initViewComponent(inflater, container, savedInstanceState);
        findView(v);
        return v;
    }

    @Override
    public void initViewComponent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //override if needed
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listener();
    }
}
