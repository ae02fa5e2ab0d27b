/*
 * Common base for the app's screens. onCreate installs the subclass layout, makes the toolbar the
 * support action bar and turns on Up when isParentReachable says so. onPostCreate then passes the
 * toolbar colour to onToolbarSwatchReady. An Up press finishes the current screen and does not
 * start a parent. Subclasses supply the layout and their configuration flags through the abstract
 * methods, and NavigationHelper decides reachability from getParentClassNamesArray.
 */
package cloud.torviria.AhmadAlNufais;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the subclass's layout, makes R.id.toolbar the action bar,
 * shows Up when the page has a reachable parent and finishes the page when Up is pressed.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Stays null when the toolbar is disabled or the layout has no R.id.toolbar view; onPostCreate
     * then reports no colour.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the toolbar lookup below would find
        // nothing.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // When no toolbar was installed this can still be an action bar from the theme, or null;
        // with null, Up is not offered.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The toolbar's colours are reported here, after the subclass's onCreate has built the rest
     * of its views, so the hook can colour them too.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Stays -1 when there is no toolbar or when its background is not a plain ColorDrawable,
        // for example an image.
        int color = -1;
        Drawable background = (toolbar != null) ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            color = ((ColorDrawable) background).getColor();
        }
        // A text colour of -1 means the toolbar theme's own text colour.
        onToolbarSwatchReady(color, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only closes this screen, which returns to whatever lies below it on the back
            // stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by subclasses at the end of onCreateOptionsMenu(Menu), after they inflated their menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        // The inflater and handled arguments play no part; the result is AppCompatActivity's own.
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        // Sets the window title and, when there is a support action bar, that bar's title as well.
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Called once the toolbar's colours are known. -1 means no colour (the theme's own).
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Called when a delayed ad may be loaded. Nothing to do here.
     */
    public void onDelayedAdLoad() {
    }

    /** Sets the subclass's layout with setContentView(int). */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** The simple class names of the screens this one may go Up to. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Decides whether a screen has a parent to go Up to.
     */
    public static class NavigationHelper {
        /**
         * True when the activity is an AndromoActivity whose parent list names a class other than
         * itself. The launcher list names only itself, so it has no reachable parent. The theme
         * argument plays no part in the decision.
         */
        public boolean canReachParent(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // Example: for a DetailActivity with parents {"MainActivity"} this returns true; for
            // MainActivity with the same list it returns false. Null or empty names are skipped.
            String self = activity.getClass().getSimpleName();
            if (parents != null) {
                for (String parent : parents) {
                    if (parent != null && parent.length() > 0 && !parent.equals(self)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
