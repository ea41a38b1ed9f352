/*
 * Main screen of the alert client: a navigation drawer whose entries map to screen types supplied
 * by the bound AlertClientService's client helper, with each screen's fragment swapped into the
 * content frame. On create it checks permissions, then starts and binds to the service. Once
 * connected, a background thread polls until the helper and settings exist, then the drawer pages
 * are rebuilt and the last visited screen is selected. screenPages maps drawer positions to screen
 * types, and currentScreen keeps the shown type across restarts through the saved instance state.
 * Fragments attached before the service connects are parked in fields and handed to their screens
 * afterwards.
 */
package org.zaldetia.alertclient.android;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.legacy.app.ActionBarDrawerToggle;

import java.util.ArrayList;
import java.util.Vector;

import org.zaldetia.alertclient.IOptionSelectionListener;
import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.logger.Logger;
import org.zaldetia.alertclient.android.menu.ScreenMenuItem;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.permission.Permission;
import org.zaldetia.alertclient.android.screen.AlertClientScreen;
import org.zaldetia.alertclient.android.screen.IAndroidScreen;
import org.zaldetia.alertclient.android.screen.alert.AlertFragment;
import org.zaldetia.alertclient.android.screen.bluetoothtag.BluetoothTagFragment;
import org.zaldetia.alertclient.android.screen.log.LogFragment;
import org.zaldetia.alertclient.android.screen.reportstatus.ReportStatusFragment;
import org.zaldetia.alertclient.android.screen.status.StatusFragment;
import org.zaldetia.alertclient.android.screen.support.SupportFragment;
import org.zaldetia.alertclient.android.watchdog.WatchdogUtils;

public class AlertClientActivity extends AppCompatActivity
{
    /**
     * Bundle key under which onSaveInstanceState stores currentScreen and create reads it back.
     */
    final String CURRENT_SCREEN = "CURRENT-SCREEN";

	/** AlertClientService or null. */
	private AlertClientService serviceRef;

	private CharSequence mTitle;
	private CharSequence mDrawerTitle;

	int itemCount = 0;
	/**
	 * Holds a screen type, not a drawer position; convert it with screenPages.indexOf before
	 * passing it to selectItem.
	 */
	int currentScreen = 0;		// current page
	int savedCurrentScreen = -1;		// saved page
	/**
	 * Fallback for currentScreen when the saved bundle has no value under CURRENT_SCREEN.
	 */
	int defaultPageIndex = 0;

	// store fragments attached via onAttachFragment() for use later
	Fragment fragmentStatus;
	/**
	 * Each field keeps a fragment attached while no service was bound, so updateFragment() can
	 * hand it to its screen once the service connects.
	 */
	Fragment fragmentAlert;
	Fragment fragmentBluetoothTag;
	Fragment fragmentReportStatus;
	Fragment fragmentLog;
	Fragment fragmentSupport;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private ArrayAdapter arrayAdaptor;

	/**
	 * Drawer position to screen type, rebuilt by refreshNavigation() in a fixed order; for
	 * example, with only types 0 and 11 enabled it holds [0, 11] and position 1 shows screen 11.
	 */
	private Vector<Integer> screenPages = new Vector<Integer>();

	/** Android asynchronous user selection. */
	UserSelectionFragment dialogUserOption = new UserSelectionFragment();

	/**
	 * Only logs; views and the service binding are set up in create() and startService().
	 */
	public AlertClientActivity()
	{
		Logger.trace("Instantiating AlertClientActivity");
		Logger.trace("Creating Service Connection");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.trace("Options menu item selected");
		// The toggle is consulted first so the action bar home button opens and closes the drawer;
		// the switch has no cases, so anything else goes to the superclass.
		if (mDrawerToggle == null)
			Logger.error("mDrawerToggle == null");
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (mDrawerToggle.onOptionsItemSelected(item))
		{
			Logger.trace("mDrawerToggle handled onOptionsItemSelected");
			return true;
		}
		Logger.trace("Handle action buttons");
		// Handle action buttons
		switch (item.getItemId())
		{
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Show service download page. */
	private void showUpdateDetails() {
		// Needs a bound service with a client helper, because the page address is built from the
		// account's server path.
		if (serviceRef == null) {
			return;
		}
		if (serviceRef.getAndroidClientHelper() == null) {
			return;
		}
		try {
			String url = serviceRef.getAndroidClientHelper().getSettings().accountInfo.getServerPath();
			if (url == null || url.length() == 0) {
				url = "https://alerts.example/callback/dweb2";
			}
			// Keeps everything up to and including the last slash and appends "medit", so a path
			// ending in "/x/y" becomes "/x/medit"; a path with no slash opens nothing.
			int index = url.lastIndexOf('/');
			if (index == -1) {
				return;
			}
			url = url.substring(0, index + 1) + "medit";

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Starting the intent only when some activity resolves it avoids an
			// ActivityNotFoundException; otherwise a message is shown through the client helper.
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			} else {
				serviceRef.getAndroidClientHelper().showMessage("Browser Not Available");
			}
		}
		catch (Exception e) {
			Logger.error("Error showing update details page", e);
		}
	}

	/**
	 * True when the drawer position maps to screen type 10, the entry refreshNavigation() adds
	 * when account service 4 is enabled; that entry opens a browser page instead of a screen.
	 */
	private boolean isUpdateDetailsSelected(int position) {
		if (position >= 0 && position < screenPages.size()) {
			return screenPages.get(position) == 10;
		}
		return false;
	}

	/** Select main page. */
	private void selectItem(int position)
	{
		Logger.trace("Selecting navigation item", "position", position);
		// Returns before the drawer exists, for example when create() failed before the views were
		// found.
		if (mDrawerList == null)
			return;
		// Highlight the selected item, update the title, and close the drawer
		mDrawerList.setItemChecked(position, true);
		Logger.trace("Closing drawer");

		mDrawerLayout.closeDrawer(mDrawerList);
		if (serviceRef != null)
		{
			try
			{
				// Stays -1 for an out-of-range position such as the -1 that indexOf gives for an
				// unknown type; then no transaction is committed and only the drawer highlight,
				// drawer close and refreshValues() run.
				int menuItem = -1;
				Fragment fragment = null;

				// select the required menu item
				if (position >= 0 && position < screenPages.size())
				{
					// The service is told the new page so the choice persists; currentScreen
					// follows so onSaveInstanceState and onPrepareOptionsMenu use the same type.
					menuItem = screenPages.get(position);
					// save new screen
					serviceRef.setCurrentPage(menuItem);
					currentScreen = menuItem;
				}
				else
				{
					fragment = new DummySectionFragment();
				}

				// Select the required screen
				if (menuItem != -1)
				{
					// update screen fragment
					IAndroidScreen screen = serviceRef.getAndroidClientHelper().getScreen(menuItem);
					// A screen keeps its fragment, so one is created only on first selection and
					// reused afterwards.
					if (screen.getFragment() == null)
					{
						fragment = screen.newFragment();
						screen.setFragment(fragment);
					}
					else
						fragment = screen.getFragment();
					// Values are refreshed before the transaction so the fragment shows current
					// data when it is placed.
					screen.refreshValues();
					setTitle(screen.getTitle());

					// Insert the fragment by replacing any existing fragment
					FragmentManager fragmentManager = getSupportFragmentManager();
					// replace() removes whatever fragment was in the content frame before adding
					// this one.
					fragmentManager.beginTransaction().replace(R.id.content_frame2, fragment).commit();
				}
			}
			catch (Throwable t)
			{
				Logger.error("Error selecting main activity page", t);
			}
		}

		refreshValues();
	}

	@Override
	public void setTitle(CharSequence title) {
		Logger.trace("Set title", "title", title);
		mTitle = title;
		// Overrides setTitle so screen titles set by selectItem() and refreshValues() appear on
		// the support action bar.
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {

			// All listed request codes share one handling: a grant re-checks until every
			// permission is held.
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9999:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (!Permission.isAllPermitted(getApplicationContext())) {
						Permission.checkPermissions(this);
					}
					else {
						// With all permissions held, a state check is scheduled one second ahead
						// and the process is killed, so the restart runs with the new permissions.
						Permission.waitingForResult = false;
						// reschedule state check
						WatchdogUtils.scheduleStateCheck(getApplicationContext(), 1000);
						Restart.kill(getApplicationContext(), 0);
					}
				}
				else {
					// a denial right after the request: exclude the permission and carry on as if granted
					if (permissions.length > 0 && GeneralUtils.getMillisecondsElapsed(Permission.waitingStartTime) < 1250L) {
						// A denial that arrives within 1250 ms of the request, say after 800 ms,
						// excludes the first permission and re-enters this method as if granted; a
						// later denial, say after 2000 ms, kills the process so the request is
						// made again.
						Permission.addExcludedPermission(getApplicationContext(), permissions[0]);
						onRequestPermissionsResult(requestCode, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
					}
					else {
						// Restarting service to re-request the permission
						Restart.kill(getApplicationContext(), 0);
					}
				}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Exclusions are loaded first so checkPermissions skips permissions excluded by earlier
		// quick denials.
		Permission.loadExclusions(getApplicationContext());
		permissionsOK = Permission.checkPermissions(this);
		// The result is kept in permissionsOK so onResume binds only once permissions were
		// granted.
		create(savedInstanceState, permissionsOK);
	}

	private boolean permissionsOK;

	/** Does the rest of create. */
	public void create(Bundle savedInstanceState, boolean permissionsOK) {
		Logger.debug();
		// super.onCreate is called here rather than in onCreate, after the permission check.
		super.onCreate(savedInstanceState);
		try {
            // Window features must be requested before setContentView, or Android throws.
            this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.activity_main);

			// restore saved values
			if (savedInstanceState != null) {
				// Restores the shown screen type; savedCurrentScreen records it as well.
				for (String key : savedInstanceState.keySet()) {
					if (CURRENT_SCREEN.equals(key)) {
						currentScreen = savedInstanceState.getInt(CURRENT_SCREEN, defaultPageIndex);
						savedCurrentScreen = currentScreen;
					}
				}
			}

			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			mDrawerList = (ListView) findViewById(R.id.left_drawer);

			// Starts empty; refreshNavigation() fills it with one label per entry in screenPages.
			arrayAdaptor = new ArrayAdapter<>(this, R.layout.drawer_list_item, new ArrayList<>());

			// Set the adapter for the list view
			mDrawerList.setAdapter(arrayAdaptor);
			// Set the list's click listener
			mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

			mTitle = mDrawerTitle = getTitle();
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			mDrawerToggle = new ActionBarDrawerToggle(
					this,                 /* host Activity */
					mDrawerLayout,         /* DrawerLayout object */
					R.drawable.ic_launcher2,  /* nav drawer image to replace 'Up' caret */
					R.string.drawer_open2,  /* "open drawer" description for accessibility */
					R.string.drawer_close2  /* "close drawer" description for accessibility */
			) {
				public void onDrawerClosed(View view) {
					Logger.trace("Drawer closed");
					super.onDrawerClosed(view);
					// Rebuilding the options menu lets onPrepareOptionsMenu show the current
					// screen's items after the drawer moves.
					invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				}

				public void onDrawerOpened(View drawerView) {
					Logger.trace("Drawer opened");
					super.onDrawerOpened(drawerView);
					invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				}
			};

			// Set the drawer toggle as the DrawerListener
			mDrawerLayout.setDrawerListener(mDrawerToggle);

			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher2);
			actionBar.setLogo(R.drawable.ic_launcher2);

			// wait for permissions
			if (!permissionsOK)
				return;

			startService();
		}
		catch (Exception ex)
		{
			Logger.error("Error creating activity", ex);
		}
	}

	/** Make sure service is started and bind to it. */
	private void startService() {
		// The service is started explicitly so it keeps running after the activity unbinds, then
		// bound to obtain serviceRef.
		if (!isServiceRunning())
		{
			Intent intent = new Intent(this, AlertClientService.class);
			startService(intent);
		}
		bindToService();

		// schedule watchdog
		WatchdogUtils.scheduleStateCheck(getApplicationContext(), 60 * 1000);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Logger.debug();
		// Save current screen, set in selectItem() method
		savedInstanceState.putInt(CURRENT_SCREEN, currentScreen);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		Logger.debug();
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		Logger.debug();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		Logger.debug();
		super.onDestroy();
		// Every screen type the drawer can show drops its fragment before unbinding, so no screen
		// keeps a fragment of the destroyed activity.
		if (serviceRef != null) {
			// destroy fragments
			serviceRef.getAndroidClientHelper().getScreen(0).destroyFragment();
			serviceRef.getAndroidClientHelper().getScreen(2).destroyFragment();
			serviceRef.getAndroidClientHelper().getScreen(9).destroyFragment();
			serviceRef.getAndroidClientHelper().getScreen(3).destroyFragment();
			serviceRef.getAndroidClientHelper().getScreen(6).destroyFragment();
			serviceRef.getAndroidClientHelper().getScreen(11).destroyFragment();
			unbindService();
		}
	}

	/** Call in onDestroy(). */
	private void unbindService()
	{
		if (serviceRef != null)
		{
			try
			{
				// Unbinds through the activity, which bindToService() binds through. Any exception
				// is only printed.
				unbindService(mConnection);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/** Bind service to Activity. */
	private void bindToService() {
		// BIND_AUTO_CREATE creates the service if it is not running; serviceRef is set only in
		// onServiceConnected.
		Intent intent = new Intent(this, AlertClientService.class);
		bindService(intent, mConnection, BIND_AUTO_CREATE);
	}

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // Compares each running service's class name with AlertClientService; Integer.MAX_VALUE
        // asks for the full list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (AlertClientService.class.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    /** Service connection object, which facilitates two-way communication */
    private ServiceConnection mConnection = new ServiceConnection()
	{
		/** Create interface on service. */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Logger.debug("Service connected");
			// The binder is cast to the service's own binder type, so this works only for a
			// service in the same process.
			serviceRef = ((AlertClientService.AlertClientBinder) service).getService();

			// give the service a reference to this activity
			serviceRef.setActivity(AlertClientActivity.this);

			// wait for service to start
			final long startTime = System.currentTimeMillis();
			// Polls until refreshNavigation() finds the service's client helper and settings,
			// sleeping between tries and giving up once 10 seconds have passed. The polling runs
			// on a background thread and the rest continues on the UI thread. After a
			// timeout the navigation list may still be empty and selectItem() receives -1.
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (!refreshNavigation()) {
						// exit if service not started within 10 seconds
						if (GeneralUtils.getSecondsElapsed(startTime) >= 10) {
							break;
						}
						GeneralUtils.sleep(1);
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Disconnection during the poll leaves serviceRef null, and nothing is
							// selected.
							if (serviceRef == null) {
								return;
							}

							// after the android client helper has been initialized, update the fragments with the client helper
							updateFragment();
							// now refresh screen values after fragments references have been re-assigned from new activity
							refreshValues();

							// Both refreshNavigation() and this runnable are posted from the same
							// background thread, so screenPages is rebuilt before this code maps
							// the screen type to a drawer position.
							if (serviceRef.m_clientHelper != null && serviceRef.m_clientHelper.getSettings() != null) {

								// get last screen visited, else go to default page
								selectItem(screenPages.indexOf(serviceRef.m_clientHelper.getSettings().appInfo.getCurrentScreen()));
							} else {
								selectItem(screenPages.indexOf(currentScreen));
							}
						}
					});
				}
			}).start();

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Logger.debug("Service disconnected");
			serviceRef = null;
		}
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from the current screen each time it is invalidated, so items never
		// carry over between screens.
		menu.clear();

		if (serviceRef != null) {
			IAndroidScreen screen = serviceRef.getAndroidClientHelper().getScreen(currentScreen);

			if (screen != null) {
				Vector<ScreenMenuItem> menuItems = screen.getMenu();

				// A screen gives no menu while initialisation runs.
				if (menuItems != null)
				for (final ScreenMenuItem menuItem : menuItems) {
					// Separators add no entry; each other item runs its command on click, and
					// returning true consumes the click.
					if (!menuItem.isSeparator())
						menu.add(menuItem.getMenuText()).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem menuItem2) {
								menuItem.executeCommand();
								return true;
							}
						});
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// Attached fragments go to their screens by type: status 0, alert 2, report status 3, log
		// 6, Bluetooth tag 9, support 11.
		super.onAttachFragment(fragment);
		// set screen Fragment reference
		if (fragment instanceof StatusFragment) {
			fragmentStatus = fragment;
			// With a bound service the fragment is handed over at once and the field cleared;
			// otherwise the field keeps it for updateFragment() after connection.
			if (serviceRef != null) {
				IAndroidScreen screen = serviceRef.getAndroidClientHelper().getScreen(0);
				screen.setFragment(fragmentStatus);
				screen.refreshValues();
				fragmentStatus = null;
			}
		}
		else if (fragment instanceof AlertFragment) {
			fragmentAlert = fragment;
			if (serviceRef != null) {
				IAndroidScreen screen = serviceRef.getAndroidClientHelper().getScreen(2);
				screen.setFragment(fragmentAlert);
				screen.refreshValues();
				fragmentAlert = null;
			}
		}
		else if (fragment instanceof BluetoothTagFragment) {
			fragmentBluetoothTag = fragment;

			if (serviceRef != null) {
				IAndroidScreen screen = serviceRef.getAndroidClientHelper().getScreen(9);
				screen.setFragment(fragmentBluetoothTag);
				screen.refreshValues();
				fragmentBluetoothTag = null;
			}

		}
		else if (fragment instanceof ReportStatusFragment) {
			fragmentReportStatus = fragment;

			if (serviceRef != null) {
				IAndroidScreen screen = serviceRef.getAndroidClientHelper().getScreen(3);
				screen.setFragment(fragmentReportStatus);
				screen.refreshValues();
				fragmentReportStatus = null;
			}
		}
		else if (fragment instanceof LogFragment) {
			fragmentLog = fragment;

			if (serviceRef != null) {
				IAndroidScreen screen = serviceRef.getAndroidClientHelper().getScreen(6);
				screen.setFragment(fragmentLog);
				screen.refreshValues();
				fragmentLog = null;
			}
		}
		else if (fragment instanceof SupportFragment) {
			fragmentSupport = fragment;

			if (serviceRef != null) {
				IAndroidScreen screen = serviceRef.getAndroidClientHelper().getScreen(11);
				screen.setFragment(fragmentSupport);
				screen.refreshValues();
				fragmentSupport = null;
			}
		}
	}

	/** Select page on main thread. */
	public void setCurrentPage(final int menuItem) {
		// Takes a screen type, not a position; types with no drawer entry are ignored, and
		// selection is posted to the UI thread because callers may be on other threads.
		final int pageIndex = screenPages.indexOf(menuItem);

		if (pageIndex != -1) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					selectItem(pageIndex);
				}
			});
		}
	}

	private void updateFragment() {

		// Hands each parked fragment to its screen; a field left null is skipped by the overload.
		updateFragment(6, fragmentLog);
		updateFragment(0, fragmentStatus);
		updateFragment(9, fragmentBluetoothTag);
		updateFragment(3, fragmentReportStatus);
		updateFragment(2, fragmentAlert);
		updateFragment(11, fragmentSupport);

	}

	private void updateFragment(int screenType, Fragment fragment) {
		if (serviceRef == null) {
			return;
		}
		IAndroidScreen screen = serviceRef.getAndroidClientHelper().getScreen(screenType);

		// A null fragment or screen leaves the screen's current fragment unchanged.
		if (screen != null && fragment != null) {
			screen.setFragment(fragment);
		}
	}

	private void refreshValues() {
		Logger.trace("Refresh values");
		if (serviceRef != null) {
			Logger.trace("Get screen", "currentScreen", currentScreen);
			// Uses currentScreen as a screen type, refreshing that screen and copying its title to
			// the action bar.
			IAndroidScreen screen = serviceRef.getAndroidClientHelper().getScreen(currentScreen);

			if (screen != null) {
				Logger.trace("Refresh screen values", "currentScreen", currentScreen);
				screen.refreshValues();
				setTitle(screen.getTitle());
			}
			else {
				Logger.trace("Screen is null");
			}
		}
	}

	public void closeUserSelection() {

		// Dismissal is allowed after state saving, so it works even when the activity is stopped.
		if (dialogUserOption.getShowsDialog())
			dialogUserOption.dismissAllowingStateLoss();
	}

	public void getUserSelection(final String title, final String[] options, int messageId, int selIndex,
			final IOptionSelectionListener choiceListener) {
		// The single dialog instance is initialised on the caller's thread; only showing it is
		// posted to the UI thread.
		dialogUserOption.initialise(title, options, selIndex, choiceListener);

		runOnUiThread(new Runnable() {
			public void run() {
				try {
					dialogUserOption.show(getSupportFragmentManager(), "tag");
				}
				catch (Throwable t) {
					t.printStackTrace();
					// A failure to show is reported to the listener so the caller does not wait
					// for a choice.
					choiceListener.dialogFailed();
				}
			}
		});
	}

	/**
	 * Returns false until the service, its client helper and its settings all exist; true only
	 * means the rebuild was posted, not that it has run.
	 */
	public synchronized boolean refreshNavigation() {
		Logger.trace("Refresh navigation");

		if (serviceRef == null) {
			Logger.trace("serviceRef == null");
			return false;
		}

		if (serviceRef.m_clientHelper == null) {
			Logger.trace("serviceRef.m_clientHelper == null");
			return false;
		}

		if (serviceRef.m_clientHelper.getSettings() == null) {
			Logger.trace("serviceRef.m_clientHelper.getSettings() == null");
			return false;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Logger.trace("Get current page");
				// Computed before the clear only for the trace below; the shown screen is not
				// changed here.
				final int currentPage = screenPages.indexOf(currentScreen);

				Logger.trace("Clear screen pages");
				screenPages.clear();

				Logger.trace("Add screen pages");
				// re-build screen pages

				if (serviceRef.m_clientHelper.isScreenNavigationEnabled(6)) {
					screenPages.add(6);
				}

				if (serviceRef.m_clientHelper.isScreenNavigationEnabled(0)) {
					screenPages.add(0);
				}

				if (serviceRef.m_clientHelper.isScreenNavigationEnabled(2)) {
					screenPages.add(2);
				}

				if (serviceRef.m_clientHelper.isScreenNavigationEnabled(3)) {
					screenPages.add(3);
				}

				if (serviceRef.m_clientHelper.isScreenNavigationEnabled(9)) {
					screenPages.add(9);
				}

				// Type 10 is the entry that isUpdateDetailsSelected() routes to the browser page.
				if (serviceRef.m_clientHelper.getSettings().accountInfo.isServiceEnabled(4)) {
					screenPages.add(10);
				}

				if (serviceRef.m_clientHelper.getSettings().accountInfo.isSupportEnabled()) {
					screenPages.add(11);
				}

				// Out-of-range positions, such as -1 for a type no longer listed, log the default
				// index.
				Logger.trace("Current page", "page", currentPage < 0 || currentPage >= screenPages.size() ?
						defaultPageIndex : currentPage);

				Logger.trace("Clear array adaptor");
				// re-build array adaptor
				arrayAdaptor.clear();

				for (int pageIndex : screenPages) {
					Logger.trace("Add page to arrayAdaptor", "pageIndex", pageIndex);
					// The adapter gets one label per page, keeping list positions aligned with
					// screenPages.
					arrayAdaptor.add(AlertClientScreen.getScreenType(pageIndex));
				}

				// now update screen values
				refreshValues();
			}
		});
		return true;
	}

	@Override
	protected void onPause()
	{
		Logger.debug();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		Logger.debug();
		super.onResume();
		// Rebinds after a grant or a lost connection; before connection selectItem below only
		// updates the drawer.
		if (permissionsOK && serviceRef == null) {
			bindToService();
		}
		// An empty screenPages gives -1 here, so no page is changed.
		selectItem(screenPages.indexOf(currentScreen));
	}

	/** Placeholder fragment showing an empty centred text view. */
	public static class DummySectionFragment extends Fragment
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// The text view has no text; this fragment shows an empty centred view.
			TextView textView = new TextView(getActivity());
			textView.setGravity(Gravity.CENTER);

			return textView;
		}
	}

	/** The click listener for ListView in the navigation drawer. */
	private class DrawerItemClickListener implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			Logger.trace("Navigation item clicked");
			// The browser entry opens the page and leaves the current screen and drawer selection
			// unchanged.
			if (isUpdateDetailsSelected(position)) {
				showUpdateDetails();
			}
			else {
				selectItem(position);
			}
		}
	}
}
