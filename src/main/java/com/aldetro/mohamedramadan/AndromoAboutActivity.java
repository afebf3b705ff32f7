package com.aldetro.mohamedramadan;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Displays information about the app.
 */

public class AndromoAboutActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Change status bar to primary dark color
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// setStatusBarColor only takes effect when the window draws the system bar
			// backgrounds, so this flag is set first.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// The color comes from the current theme's colorPrimaryDark attribute, so the status
			// bar follows whatever theme is applied.
			int primaryDark = ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark);
			window.setStatusBarColor(primaryDark);
		}

		// The layout must be set before the findViewById calls below, or every lookup would return
		// null.
		setContentView(R.layout.about_layout);

		// Setup toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		} else {
			Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
		}
		// Read after setSupportActionBar so it refers to the toolbar when one was found; it is
		// null when there is no toolbar and the theme provides no action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			String title = getString(R.string.about_dialog_title, getString(R.string.app_name));
			actionBar.setTitle(title);
		}

		// Populate views with their values

		// Initialize version display
		TextView appVersionTV = (TextView) findViewById(R.id.app_version);
		if (appVersionTV != null) {
			// Html.fromHtml renders any markup in the version format string.
			appVersionTV.setText(Html.fromHtml(getString(R.string.about_dialog_app_version,
					AppVersionInfo.getVersionName(this))));
		}

		// Initialize developer display
		TextView appDeveloperTV = (TextView) findViewById(R.id.app_developer);
		if (appDeveloperTV != null) {
			// fromHtml renders the bold tags in the argument, and the view is made visible
			// regardless of its default in the layout.
			appDeveloperTV.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
					"<b>Example Developer</b>")));
			appDeveloperTV.setVisibility(View.VISIBLE);
		}

		// Initialize build display
		TextView buildTV = (TextView) findViewById(R.id.build_version);
		if (buildTV != null) {
			buildTV.setText(getString(R.string.about_dialog_build_version,
					"5.1.2/2.0"));
		}

		// Initialize copyright notice display
		TextView copyrightTV = (TextView)findViewById(R.id.copyright);
		if (copyrightTV != null) {
			copyrightTV.setText(getString(R.string.about_dialog_copyright,
					"2019"));
		}

		// Initialize analytics notice display
		View analyticsTV = findViewById(R.id.analytics_notice);
		if (analyticsTV != null) {
			// Checked once at creation and not refreshed in onResume, so an analytics change made
			// while this screen is open shows only after it is recreated.
			analyticsTV.setVisibility(AnalyticsHelper.isEnabled() ? View.VISIBLE : View.GONE);
		}

		// Show separator between about and the builder info
		View separator = findViewById(R.id.about_separator);
		if (separator != null) {
			separator.setVisibility(View.VISIBLE);
		}

		// Hide branding and banner views
		View about = findViewById(R.id.about_andromo);
		if (about != null) {
			about.setVisibility(View.GONE);
		}

		View andromoLogo = findViewById(R.id.andromo_logo);
		if (andromoLogo != null) {
			andromoLogo.setVisibility(View.GONE);
		}

		View banner = findViewById(R.id.andromo_banner);
		if (banner != null) {
			banner.setVisibility(View.GONE);
		}

		TextView customTextView = (TextView)findViewById(R.id.custom_text);
		if (customTextView != null) {
			customTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * onResume, onStart and onStop only delegate to the superclass.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home/up item is handled. It closes this screen, but the call still falls
		// through to the superclass, and that result is returned.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
