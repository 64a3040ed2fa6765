/*
 * Abstract base for screens that host the navigation drawer. onCreate sets the drawer theme before
 * the base setup runs. onPostCreate runs after the subclass has set its layout, and wires the
 * toolbar, the drawer toggle, and a header with the current user's name and email. Menu selection
 * closes the drawer and dispatches by item id. Most items start another activity; disconnect logs
 * out. Every touch event moves the chat head: it is removed from drawer_layout while the drawer is
 * open and added back otherwise, with the removed view kept in chatHeadContainer.
 */
package app.com.lightwave.connected.ui.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.com.lightwave.connected.BuildConfig;
import app.com.lightwave.connected.R;
import app.com.lightwave.connected.utils.AuthenticationManager;

/**
 * A base activity that hosts the navigation drawer of the app.
 */
public abstract class NavigationDrawerActivity extends SmartControlActivity implements NavigationView.OnNavigationItemSelectedListener {
	/**
	 * Holds the removed chat head so it can be added back. It stays null until the first detach.
	 */
	private View chatHeadContainer;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The flag is cleared and the theme set before super.onCreate, and before any subclass
		// inflates its layout, because a theme must be in place before views are inflated.
		requestForTheme = false;
		applyDrawerTheme();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(@Nullable final Bundle savedInstanceState) {
		// Every subclass layout must provide toolbar, drawer_layout, nav_view and the header views
		// used below.
		super.onPostCreate(savedInstanceState);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_background_automobility));
		setSupportActionBar(toolbar);
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		// Called after the listener is added so the toggle icon matches the drawer's current
		// state.
		toggle.syncState();
		setupNavigationView();
		// At creation chatHeadContainer is still null, so this adds nothing.
		attachChatHead();
	}

	private void applyDrawerTheme() {
		setTheme(R.style.AppTheme_NoActionBar_Automobility);
	}

	private void setupNavigationView() {
		final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		final View headerView = navigationView.getHeaderView(0);
		final ImageView menuHeaderImageView = (ImageView) headerView.findViewById(R.id.menu_header_image_view);
		final ImageView dealerLogoImageView = (ImageView) headerView.findViewById(R.id.dealer_logo_image_view);
		final TextView accountNameTextView = (TextView) headerView.findViewById(R.id.account_name_text_view);
		final TextView accountEmailTextView = (TextView) headerView.findViewById(R.id.account_email_text_view);
		// Requires a logged-in current user.
		accountNameTextView.setText(AuthenticationManager.getInstance().getCurrentUser().getName());
		accountEmailTextView.setText(AuthenticationManager.getInstance().getCurrentUser().getEmail());
		menuHeaderImageView.setColorFilter(ContextCompat.getColor(this, R.color.astronaut), PorterDuff.Mode.MULTIPLY);
		// The smartControl flavour shows the white connected logo.
		if (BuildConfig.FLAVOR.equals("carlink")) {
			dealerLogoImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.carlink_logo));
		} else {
			dealerLogoImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.connected_logo_white));
		}
		tintMenuIcons(navigationView);
	}

	private void tintMenuIcons(final NavigationView navigationView) {
		final Menu menu = navigationView.getMenu();
		// Every menu item must have an icon, since getIcon's result is used without a check.
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			Drawable drawable = item.getIcon();
			// If we don't mutate the drawable, then all drawable's with this id will have a color
			// filter applied to it.
			drawable.mutate();
			// SRC_IN paints the icon in the tint color and keeps its alpha shape. The header image
			// uses MULTIPLY, which blends the tint with the image.
			drawable.setColorFilter(ContextCompat.getColor(this, R.color.astronaut), PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
		// Handle navigation view item clicks here.
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		navigateTo(item.getItemId());
		// Returning true shows the item as selected.
		return true;
	}

	private void navigateTo(final int resId) {
		// Ids not listed here do nothing beyond closing the drawer.
		switch (resId) {
			case R.id.nav_cars:
				openSystemsList(false);
				break;
			case R.id.nav_account:
				openAccountConfiguration();
				break;
			case R.id.nav_help:
				openHelpHub();
				break;
			case R.id.nav_about:
				openAboutApp();
				break;
			case R.id.nav_disconnect:
				AuthenticationManager.getInstance().onLogout(this);
				break;
		}
	}

	public void openSystemsList(final boolean canGoBack) {
		final Intent intent = new Intent(this, SystemsListActivity.class);
		// The back button is hidden when there is nothing to go back to.
		intent.putExtra("hideBackButton", !canGoBack);
		startActivity(intent);
		// Finishing this activity means back from the systems list does not return here.
		finish();
	}

	public void openHelpHub() {
		startActivity(new Intent(this, HelpHubActivity.class));
	}

	public void openAccountConfiguration() {
		startActivity(new Intent(this, AccountConfigurationActivity.class));
	}

	public void openAboutApp() {
		startActivity(new Intent(this, AboutAppActivity.class));
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Example: with the drawer open, ACTION_DOWN and ACTION_MOVE detach the chat head.
		// ACTION_UP, or any event while the drawer is closed, re-attaches it. The event is then
		// dispatched normally.
		if (drawer.isDrawerOpen(GravityCompat.START) && event.getAction() != MotionEvent.ACTION_UP) {
			detachChatHead();
		} else {
			attachChatHead();
		}
		return super.dispatchTouchEvent(event);
	}

	private void detachChatHead() {
		// Only acts while the chat head is in the hierarchy, so repeated calls do nothing. It must
		// be a direct child of drawer_layout.
		if (findViewById(R.id.chat_head_container) != null) {
			chatHeadContainer = findViewById(R.id.chat_head_container);
			((ViewGroup) findViewById(R.id.drawer_layout)).removeView(chatHeadContainer);
		}
	}

	private void attachChatHead() {
		// Adds the view only when it is absent and one was saved. addView appends it as the last
		// child, so it draws on top.
		if (findViewById(R.id.chat_head_container) == null && chatHeadContainer != null) {
			((ViewGroup) findViewById(R.id.drawer_layout)).addView(chatHeadContainer);
		}
	}
}
