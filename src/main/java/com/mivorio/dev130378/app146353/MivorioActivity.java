/*
 * Subclasses supply their layout and answer a set of abstract questions. onCreate sets the layout
 * first, then installs the toolbar, then shows the Up arrow when isParentReachable() holds. When
 * Up is tapped, the ParentChecker finds the first loadable class in getParentClassNamesArray().
 * That class is started with CLEAR_TOP and SINGLE_TOP, and this screen finishes.
 */
package com.mivorio.dev130378.app146353;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: it sets the screen's layout, puts the layout's toolbar in place as the
 * support action bar and offers Up navigation to the parent screen named by
 * getParentClassNamesArray() when that parent exists.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Answers whether the parent screen named by the activity's getParentClassNamesArray() exists,
     * and keeps the answer, so each screen asks only once.
     */
    public static class ParentChecker {
        /**
         * parentClass is null when no name loaded; checked stops the search from repeating even
         * when it found nothing.
         */
        private Class<?> parentClass;
        private boolean checked;

        public boolean isReachable(Context context, String variant) {
            // A context that is not a MivorioActivity leaves checked false, so the answer is false
            // and the search runs again on the next call.
            if (!checked && context instanceof MivorioActivity) {
                for (String name : ((MivorioActivity) context).getParentClassNamesArray()) {
                    try {
                        // Names are tried in order and the first that loads wins. For
                        // {"a.Missing", "a.Home"}, the first throws and leaves null, and the
                        // second is kept.
                        parentClass = Class.forName(name);
                        break;
                    } catch (ClassNotFoundException e) {
                        parentClass = null;
                    }
                }
                checked = true;
            }
            return parentClass != null;
        }

        Class<?> getParentClass() {
            return parentClass;
        }
    }

    /** Finds the parent class for Up; whether Up is offered is the screen's isParentReachable(). */
    private final ParentChecker upChecker = new ParentChecker();

    /**
     * This is called in onCreate before the toolbar lookup, so it must set a layout, and that
     * layout holds the toolbar under id toolbar if one is wanted.
     */
    protected abstract void setContentView();

    /**
     * This is read twice, when deciding whether to show the Up arrow and again when the home item
     * is tapped.
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById can find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Without an installed toolbar, this is whatever action bar the theme gives, possibly
        // null.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Falls back to the activity's own title when there is no action bar.
     */
    void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** Called when the screen may load its ad again; the screens reload it after calling super. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's background colour and its control colour, each -1 when unknown.
     */
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
    }

    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showItems) {
        // True, which shows the menu, when the base class would show it or showItems is set.
        return super.onCreateOptionsMenu(menu) || showItems;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when the screen allows it and a parent class loaded; otherwise
        // the home item goes to the base class.
        if (item.getItemId() == android.R.id.home && isParentReachable() && upChecker.isReachable(this, "material")) {
            Intent intent = new Intent(this, upChecker.getParentClass());
            // CLEAR_TOP with SINGLE_TOP reuses a parent instance already in the task and drops the
            // screens above it, instead of stacking a new parent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // finish also closes this screen when no parent instance was below it in the task.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
