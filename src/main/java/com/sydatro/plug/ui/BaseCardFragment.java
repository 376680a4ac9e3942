/*
 * Base for card-reading fragments. onCreateView inflates the layout id that a subclass returns,
 * stores the shared BluetoothFacade instance in cardReader, and then calls initViews so subclasses
 * can look up widgets through findView against the inflated root.
 */
package com.sydatro.plug.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollanex.tkb.btjar.helper.BluetoothFacade;

/**
 * 刷卡/读卡Fragment基类
 */
public abstract class BaseCardFragment extends Fragment {

    private View rootView;
    /**
     * 卡片读取模块
     */
    public BluetoothFacade cardReader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        // The instance is fetched before initViews runs, so subclasses can already read cardReader
        // there.
        cardReader = BluetoothFacade.getInstance();

        initViews();
        return rootView;
    }

    @Override
    public void e(Bundle savedInstanceState) {
        super.e(savedInstanceState);
    }

    /**
     * Valid only after onCreateView has set rootView; before that rootView is null.
     */
    protected View findView(int id) {
        return rootView.findViewById(id);
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    @Override
    public void l() {
        super.l();
    }

    @Override
    public void m() {
        super.m();
    }

    @Override
    public void j() {
        super.j();
    }

    @Override
    public void o() {
        super.o();
    }

    @Override
    public void k() {
        super.k();
    }
}
