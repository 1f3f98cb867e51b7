/*
 * Provides the behaviour every screen shares, with subclasses answering the abstract questions
 * about toolbar, parent and analytics. onCreate, onPostCreate and onOptionsItemSelected ask those
 * questions in lifecycle order. The up button runs from onOptionsItemSelected through navigateUp
 * to getParentIntent. ParentChecker combines the navigation style, the toolbar flag and
 * getParentIntent into one answer that a subclass can return from isParentReachable.
 */
package com.garvalix.anak12345;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen. onCreate sets the screen's layout through setContentView() and sets up
 * the toolbar, which is the window's action bar of the app theme; once the screen is built its
 * colours are reported to onToolbarSwatchReady. The toolbar's up button leads to the parent screen
 * named by getParentClassNamesArray() while isParentReachable() says it can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * A detail screen shows one item of the list screen that opened it; up returns to that list.
	 */
	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Class names of the screens that can be this screen's parent, the first one of this app
	 * counting.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Sets the screen's layout; onCreate calls it. A screen that does not override it gets none.
	 */
	protected void setContentView() {
	}

	/**
	 * Called once the screen is built with the toolbar's background colour and its title colour,
	 * -1 for a colour that is not known.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass layout is in place when super.onCreate returns, so subclass onCreate code
		// can look up its views right after that call.
		setContentView();

		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				// The arrow is shown under the same isParentReachable test that
				// onOptionsItemSelected applies, so the arrow and its handling agree.
				toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				toolbar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (isToolbarEnabled() && getSupportActionBar() != null) {
			int titleColor = -1;
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// A toolbar_theme attribute that does not resolve gives 0, and the title colour then
			// stays -1 for unknown.
			if (toolbarTheme != 0) {
				titleColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
			onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), titleColor);
		}
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * For screens that inflate their own menu: keeps the menu's settings item only when the
	 * screen has settings.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSettings) {
		// Menu.removeItem does nothing when the id is absent, so menus without a preferences item
		// pass through unchanged.
		if (!hasSettings) {
			menu.removeItem(R.id.preferences);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other item, or home while no parent is reachable, goes to AppCompatActivity.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			navigateUp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void navigateUp() {
		// A detail screen is closed without starting anything, so the list screen beneath it in
		// the task is shown again.
		if (isDetailActivity()) {
			finish();
			return;
		}
		Intent parent = getParentIntent();
		if (parent != null) {
			// An instance of the parent already in the task is brought back instead of a new one.
			parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(parent);
		}
		// finish also runs when getParentIntent found nothing, so a handled up press closes this
		// screen in every case.
		finish();
	}

	/**
	 * An intent for the first parent class that is a screen of this app other than this one, or
	 * null when there is none.
	 */
	Intent getParentIntent() {
		String[] classNames = getParentClassNamesArray();
		if (classNames != null) {
			for (String className : classNames) {
				// Null entries and this screen's own class are skipped, so a screen listed among
				// its own parents is never its parent.
				if (className == null || className.equals(getClass().getName())) {
					continue;
				}
				Intent intent = new Intent().setClassName(this, className);
				try {
					// The lookup serves only as an existence test: it throws NameNotFoundException
					// for a class the package does not declare, and the loop then moves on to the
					// next name.
					getPackageManager().getActivityInfo(intent.getComponent(), 0);
					return intent;
				} catch (PackageManager.NameNotFoundException e) {
					// not a screen of this app
				}
			}
		}
		return null;
	}

	/**
	 * Tells whether a screen's parent can be reached with the up button of the toolbar.
	 */
	public static class ParentChecker {

		/**
		 * True for the "material" navigation style, whose toolbar carries the up button, when the
		 * screen shows its toolbar and names a parent screen of this app.
		 */
		public boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
			return "material".equals(navigationStyle) && activity.isToolbarEnabled() && activity.getParentIntent() != null;
		}
	}
}
