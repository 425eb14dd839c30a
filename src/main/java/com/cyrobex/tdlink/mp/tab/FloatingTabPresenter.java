/*
 * Floating popup whose content is a two-button RadioGroup. It maps page 0 to the statistics button
 * and page 1 to the trend button, and back again. Subclasses receive the page through
 * onTabSelected, both when the user taps a button and when selectTab checks one.
 */
package com.cyrobex.tdlink.mp.tab;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.cyrobex.tdlink.mp.R;

public abstract class FloatingTabPresenter extends FloatingPopup implements RadioGroup.OnCheckedChangeListener {
    protected Activity activity;
    private RadioGroup tabGroup;

    public FloatingTabPresenter(View anchor, Activity activity) {
        super(anchor);
        this.activity = activity;
    }

    private void createTabGroup() {
        LayoutInflater layout = LayoutInflater.from(anchor.getContext());
        // The layout's root must be a RadioGroup or the cast throws.
        tabGroup = (RadioGroup) layout.inflate(R.layout.floating_tab, null);
    }

    private void attachListener() {
        tabGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void init() {
        createTabGroup();
        attachListener();
        setContentView(tabGroup);
    }

    public void selectTab(int tab) {
        // Does nothing while the popup is hidden; an index other than 0 or 1 passes id 0 to check.
        if (isShowing()) {
            int id = 0;
            switch (tab) {
                case 0:
                    id = R.id.rb_statistics;
                    break;
                case 1:
                    id = R.id.rb_trend;
                    break;
            }
            tabGroup.check(id);
        }
    }

    protected abstract void onTabSelected(int page);

    @Override
    public void onCheckedChanged(RadioGroup group, int id) {
        // Any id other than the two buttons gives page 0.
        int page = 0;
        switch (id) {
            case R.id.rb_statistics:
                page = 0;
                break;
            case R.id.rb_trend:
                page = 1;
                break;
        }
        onTabSelected(page);
    }
}
