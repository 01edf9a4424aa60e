/*
 * Hosts the app's main screen: a navigation drawer whose list positions match MainMenuOption
 * ordinals, and one content frame that shows the fragment for the selected option. Drawer clicks,
 * deep-link URIs from the launch or a new intent, and back presses all go through
 * selectOptionAndGetFragment. It swaps the fragment only when the class differs, and pushes the
 * outgoing option and its fragment state onto an in-memory back stack. The selected option is
 * written to the saved-instance bundle and to shared preferences, so a recreated or relaunched
 * activity starts from it. configureActionBar keeps the title and the fragment's options menu in
 * step with whether the drawer is open.
 */
package com.welledex.qmf.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welledex.qmf.App;
import com.welledex.qmf.AppActivity;
import com.welledex.qmf.AppFragment;
import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.fragment.AboutFragment;
import com.welledex.qmf.fragment.ArtistListFragment;
import com.welledex.qmf.fragment.AttractionListByDistanceFragment;
import com.welledex.qmf.fragment.AttractionListFragment;
import com.welledex.qmf.fragment.ConfigFragment;
import com.welledex.qmf.fragment.HomeFragment;
import com.welledex.qmf.fragment.MapFragment;
import com.welledex.qmf.fragment.ScheduleFragment;
import com.welledex.qmf.fragment.StoryListFragment;
import com.welledex.qmf.widget.adapter.MenuListAdapter;

import java.util.Arrays;
import java.util.Stack;

public class HomeActivity extends AppActivity {

	private static final String TAG = "HomeActivity";
	private static final String STATE_SELECTED_MENU_OPTION = "HomeActivity.SelectedMenuOption";
	private static final String STATE_FRAGMENT = "HomeActivity.Fragment";

	public HomeActivity() {
		super();
	}

	//NOTE: If you add a new main menu option, you must modify the MainMenuOption enum and add a new item to the menuItems array.
	public enum MainMenuOption {LOGO, HOME, LINEUP, SCHEDULE, MAPS, STORY, ATTRACTIONS, NEARBY, SETTINGS, ABOUT}
	/**
	 * Entries are shown by list position, and positions are read back as MainMenuOption ordinals,
	 * so this array must keep the enum's order: index 0 is the LOGO heading and index 9 is ABOUT.
	 */
	private static final MenuListAdapter.MenuItem[] menuItems = {
			new MenuListAdapter.HeadingMenuItem(R.drawable.main_logo),
			new MenuListAdapter.MenuItem("Home", R.drawable.ic_home_color_1),
			new MenuListAdapter.MenuItem("Lineup", R.drawable.ic_menu_music_lineup_color_1),
			new MenuListAdapter.MenuItem("Schedule", R.drawable.ic_menu_schedule_color_1),
			new MenuListAdapter.MenuItem("Maps", R.drawable.ic_menu_location_color_1),
			new MenuListAdapter.MenuItem("Info", R.drawable.ic_menu_info_color_1),
			new MenuListAdapter.MenuItem("Attractions"),
			new MenuListAdapter.MenuItem("Nearby"),
			new MenuListAdapter.MenuItem("Settings", R.drawable.ic_menu_settings_color_1),
			new MenuListAdapter.MenuItem("About", R.drawable.ic_menu_about_color_1)
	};

	/**
	 * Null until the first selection made in onCreate; selectOptionAndGetFragment treats null as
	 * nothing to push onto the back stack.
	 */
	private MainMenuOption selectedMenuOption;
	private ActionBar actionBar;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	/**
	 * Drawer list position waiting to be applied once the drawer finishes closing; -1 means no
	 * selection is waiting.
	 */
	private int pendingMenuSelection = -1;
	private ListView drawerList;
	/**
	 * Earlier options with their saved fragment state, popped by onBackPressed; cleared on every
	 * resume, so back navigation between options only covers the current visible session.
	 */
	private Stack<MenuBackStackFrame> menuBackStack = new Stack<>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);

		this.setSupportActionBar(findViewById(R.id.toolbar));

		drawerLayout = findViewById(R.id.drawer_layout);
		drawerList = findViewById(R.id.drawer_list);

        //Set up the parts of the drawer UI which don't change
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // The adapter lists menuItems in order, so a click position equals the ordinal of the
        // chosen option.
        drawerList.setAdapter(new MenuListAdapter(this, Arrays.asList(menuItems)));
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	//Postpone menu option change until drawer is closed for smoother animation
            	if(position > 0) {
					// Position 0 is the logo heading, so it never becomes a pending selection.
					pendingMenuSelection = position;
					drawerLayout.closeDrawer(GravityCompat.START);
				}
            }
        });

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				null, R.string.drawer_open,
				R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// With the drawer open, configureActionBar shows the app's short name and hides
				// the fragment's options menu.
				configureActionBar();
			}
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// A different option goes through setSelectedMenuOption, which configures the bar
				// for the new fragment. Choosing the option already shown, or closing without a
				// click, only restores the fragment's title and menu. For example, choosing
				// position 3 while SCHEDULE (ordinal 3) is shown just reconfigures the bar.
				if(pendingMenuSelection >= 0 && pendingMenuSelection != selectedMenuOption.ordinal()) {
					setSelectedMenuOption(MainMenuOption.values()[pendingMenuSelection]);
				}
				else {
					configureActionBar();
				}
				// Reset after every close so that a later close without a click does not reapply
				// an old choice.
				pendingMenuSelection = -1;
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		
		actionBar = getSupportActionBar();
		// Presses on this home button are handled in onOptionsItemSelected, which opens or closes
		// the drawer.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		//Set up the user's previously viewed content, if any exists
		MainMenuOption initialMenuOption;
		int savedMenuOrdinal;
		MainMenuOption[] menuOptions = MainMenuOption.values();
		// A saved bundle takes precedence over the preference written in onPause.
		if(savedInstanceState != null) {
			// Puts the fragment stored by onSaveInstanceState back into the content frame.
			AppFragment frag = (AppFragment)getSupportFragmentManager().getFragment(savedInstanceState, STATE_FRAGMENT);
			if(frag != null)
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, frag).commit();
			savedMenuOrdinal = savedInstanceState.getInt(STATE_SELECTED_MENU_OPTION);
			// Out-of-range values fall back to 1 (HOME), and 0 (the LOGO heading) is rejected too.
			// For example, a stored 0 or 10 gives HOME.
			if(savedMenuOrdinal <= 0 || savedMenuOrdinal >= menuOptions.length)
				savedMenuOrdinal = 1;
			initialMenuOption = menuOptions[savedMenuOrdinal];
		} else {
			// With no stored preference this reads -1, which the range check below turns into
			// HOME, as on a first launch.
			savedMenuOrdinal = App.getPreferences().getInt(STATE_SELECTED_MENU_OPTION, -1);
			if(savedMenuOrdinal <= 0 || savedMenuOrdinal >= MainMenuOption.values().length)
				savedMenuOrdinal = 1;
			initialMenuOption = MainMenuOption.values()[savedMenuOrdinal];
		}

		//Use the initial intent URI if there is one, otherwise set the initial menu option. A
		//recreated activity goes back to the option it had, not to the link it was opened with.
		if(savedInstanceState != null || !handleUri(getIntent().getData()))
			setSelectedMenuOption(initialMenuOption);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		drawerToggle.syncState();
	}

	@Override
	protected void onResume() {
		super.onResume();

		//Clear the back-stack
		menuBackStack.clear();
	}

	@Override
	protected void onPause() {
		super.onPause();

		//Save the current menu option selection for next time the activity is launched
		App.getPreferences().edit().putInt(STATE_SELECTED_MENU_OPTION, getSelectedMenuOption().ordinal()).apply();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// If the URI is not an app URI, or names nothing known, the current option and fragment
		// stay as they are.
		handleUri(intent.getData()); //Doesn't matter if the handling fails here
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//Store the currently selected menu option
		outState.putInt(STATE_SELECTED_MENU_OPTION, getSelectedMenuOption().ordinal());
		//Store the current fragment
		getSupportFragmentManager().putFragment(outState, STATE_FRAGMENT, getActiveFragment());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's home button opens or closes the drawer here directly, rather than through
		// drawerToggle.
		if (item.getItemId() == android.R.id.home) {
			if (drawerLayout.isDrawerOpen(GravityCompat.START))
				drawerLayout.closeDrawer(GravityCompat.START);
            else
				drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean onActionBarUpButtonPressed() {
		goToHomeActivity();
		return true;
	}

	/**
	 * Informs this activity that the main data set has been updated.
	 * This allows the visible fragment to update itself to reflect whatever changes have been
	 * downloaded (if any).
	 */
	@Override
	protected void onDataSetUpdated() {
		AppFragment frag = getActiveFragment();
		if(frag != null)
			frag.onDataSetUpdated();
	}

	@Override
	public void onBackPressed() {
		// Back first walks the option back stack; the default back handling runs only when that
		// stack is empty.
		if(menuBackStack.size() > 0) {
			MenuBackStackFrame frame = menuBackStack.pop();
			// A non-null saved state makes the selection restore that fragment's state and keeps
			// it from pushing a new frame, so the stack shrinks by one per press.
			selectOptionAndGetFragment(frame.menuOption, frame.fragmentState);
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Adjusts the displayed content according to an app URI received via a deep link.
	 * @return True if the URI was successfully handled.
	 */
	public boolean handleUri(Uri uri) {
		// Checks run in order: section name, venue, performance, map, then marker; the first match
		// wins.
		if(uri == null || !UriResolver.isAppUri(uri))
			return false;
		String section = UriResolver.getSectionNameFromUri(uri);
		if(section != null) {
			switch(section) {
				case "lineup":
					setSelectedMenuOption(MainMenuOption.LINEUP);
					return true;
				case "schedule":
					setSelectedMenuOption(MainMenuOption.SCHEDULE);
					return true;
				case "maps":
					setSelectedMenuOption(MainMenuOption.MAPS);
					return true;
				// Any section other than the three listed still counts as handled and shows HOME;
				// for example, a section of "info" opens HOME.
				default:
					setSelectedMenuOption(MainMenuOption.HOME);
					return true;
			}
		}
		Long venueId = UriResolver.getVenueIdFromUri(uri);
		if(venueId != null) {
			// If SCHEDULE is already showing, the same ScheduleFragment instance is returned and
			// told to select the venue, and no new one is created.
			ScheduleFragment scheduleFragment = (ScheduleFragment)selectOptionAndGetFragment(MainMenuOption.SCHEDULE);
			scheduleFragment.selectVenue(venueId);
			return true;
		}
		Long performanceId = UriResolver.getPerformanceIdFromUri(uri);
		if(performanceId != null) {
			ScheduleFragment scheduleFragment = (ScheduleFragment)selectOptionAndGetFragment(MainMenuOption.SCHEDULE);
			scheduleFragment.selectPerformance(performanceId);
			return true;
		}
		Long mapId = UriResolver.getMapIdFromUri(uri);
		if(mapId != null) {
			MapFragment mapFragment = (MapFragment)selectOptionAndGetFragment(MainMenuOption.MAPS);
			mapFragment.selectMap(mapId);
			return true;
		}
		Long markerId = UriResolver.getMapMarkerIdFromUri(uri);
		if(markerId != null) {
			MapFragment mapFragment = (MapFragment)selectOptionAndGetFragment(MainMenuOption.MAPS);
			mapFragment.selectMarker(markerId);
			return true;
		}
		return false;
	}

	private void configureActionBar() {
		configureActionBar(getActiveFragment());
	}

	private void configureActionBar(AppFragment targetFragment) {
		// The title defaults to the app's short name and custom views are turned off before the
		// fragment is consulted.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(App.getShortName());
		actionBar.setDisplayShowCustomEnabled(false);
		
		if(targetFragment != null) {
			// While the drawer is open, the fragment's menu is hidden and the short name stays as
			// the title; when it is closed, the fragment supplies its own title and menu.
			if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
				targetFragment.setHasOptionsMenu(false);
			}
			else {
				actionBar.setTitle(targetFragment.getActionBarTitle());
				targetFragment.setHasOptionsMenu(true);
			}
            // Rebuilds the options menu so that the setHasOptionsMenu change takes effect.
            supportInvalidateOptionsMenu();
		}
	}

	public MainMenuOption getSelectedMenuOption() {
		return selectedMenuOption;
	}

	public void setSelectedMenuOption(MainMenuOption option) {
		// Discards the fragment returned by selectOptionAndGetFragment.
		selectOptionAndGetFragment(option);
	}

	public AppFragment selectOptionAndGetFragment(MainMenuOption option) {
		return selectOptionAndGetFragment(option, null);
	}
	
	public AppFragment selectOptionAndGetFragment(MainMenuOption option, Fragment.SavedState reuseSavedState) {
		AppFragment currentFragment = getActiveFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();

		//Push the current state onto the back-stack. A fragment restored while the activity is
		//recreated has no option or view yet, and nothing to go back to.
		if(currentFragment != null && selectedMenuOption != null && option != selectedMenuOption && reuseSavedState == null) {
			// The frame records the option being left and its fragment's saved state, which is
			// restored if back is pressed.
			menuBackStack.push(new MenuBackStackFrame(selectedMenuOption,
					fragmentManager.saveFragmentInstanceState(currentFragment)));
		}

		//Create the new fragment
		selectedMenuOption = option;
		// Stays null when the current fragment already has the right class, in which case nothing
		// is replaced.
		AppFragment targetFragment = null;
		// Marks the drawer row whose position equals the option's ordinal.
		drawerList.setItemChecked(option.ordinal(), true);
		switch (option) {
			case HOME:
				// Each case keeps a current fragment of the matching class and creates one only
				// otherwise, so reselecting an option keeps its fragment and that fragment's
				// state.
				if(currentFragment == null || !(currentFragment instanceof HomeFragment))
					targetFragment = new HomeFragment();
                break;
			case LINEUP:
				if(currentFragment == null || !(currentFragment instanceof ArtistListFragment))
					targetFragment = new ArtistListFragment();
                break;
			case SCHEDULE:
				if(currentFragment == null || !(currentFragment instanceof ScheduleFragment))
					targetFragment = new ScheduleFragment();
                break;
			case MAPS:
				if(currentFragment == null || !(currentFragment instanceof MapFragment))
					targetFragment = new MapFragment();
                break;
			case STORY:
				if(currentFragment == null || !(currentFragment instanceof StoryListFragment))
					targetFragment = new StoryListFragment();
                break;
			case ATTRACTIONS:
				// The by-distance list is an AttractionListFragment too, so only this exact class is kept.
				if(currentFragment == null || currentFragment.getClass() != AttractionListFragment.class)
					targetFragment = new AttractionListFragment();
                break;
			case NEARBY:
				if(currentFragment == null || !(currentFragment instanceof AttractionListByDistanceFragment))
					targetFragment = new AttractionListByDistanceFragment();
                break;
			case SETTINGS:
				if(currentFragment == null || !(currentFragment instanceof ConfigFragment))
					targetFragment = new ConfigFragment();
                break;
			case ABOUT:
				if(currentFragment == null || !(currentFragment instanceof AboutFragment))
					targetFragment = new AboutFragment();
                break;
		}
		
		if(targetFragment != null) {
			// State from a back-stack frame is applied before the fragment is added, so it starts
			// as it was when it was left.
			if(reuseSavedState != null)
				targetFragment.setInitialSavedState(reuseSavedState);

			fragmentManager.beginTransaction()
					.replace(R.id.content_frame, targetFragment)
					.commit();
			// Uses the new fragment directly, because commit only schedules the replacement and
			// getActiveFragment may still return the old one here.
			configureActionBar(targetFragment);
		}

        // Returns the new fragment, or the kept one when no replacement was needed; handleUri
        // casts the result to the option's fragment class.
        return targetFragment != null ? targetFragment : currentFragment;
	}

	public AppFragment getActiveFragment() {
		// Null when the content frame holds no fragment; the cast expects any fragment there to be
		// an AppFragment.
		return (AppFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * One back-stack entry: the option that was shown and the saved state of its fragment.
	 */
	private static class MenuBackStackFrame {
		public MainMenuOption menuOption;
		public Fragment.SavedState fragmentState;
		public MenuBackStackFrame(MainMenuOption menuOption, Fragment.SavedState fragmentState) {
			this.menuOption = menuOption;
			this.fragmentState = fragmentState;
		}
	}
}
