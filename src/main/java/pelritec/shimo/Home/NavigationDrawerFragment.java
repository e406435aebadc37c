/*
 * Builds a navigation drawer whose content is a list of three section titles and reports taps on
 * it to the hosting activity. onAttach binds the activity as the NavigationDrawerCallbacks
 * receiver and onDetach clears it. onCreateView inflates and fills the list and routes taps to
 * selectItem, which checks the row, closes the drawer and notifies the receiver. Hidden state,
 * pause, resume, visibility hints, menu selections and item clicks are also passed to VdsAgent.
 */
package pelritec.shimo.Home;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import pelritec.shimo.shimowendang.R;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
@Instrumented
public class NavigationDrawerFragment extends Fragment {

	/**
	 * 配置导航抽屉的回调接口。这是
	 * 由包含片段的 Activity实现.
	 */
	private NavigationDrawerCallbacks callbacks;
	public boolean enabled = true;
	/**
	 * 管理 Action Bar 左侧的抽屉切换按钮。
	 */
	private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

	private View drawerContainer;
	private ListView drawerList;
	private DrawerLayout drawerLayout;

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them when
	 * restoring state.
	 */
	public NavigationDrawerFragment() {
	}

	/**
	 * Each step is skipped when its target is null, so a tap still updates whatever is present.
	 * The order is fixed: the row is checked, the drawer closes, and only then does the host learn
	 * the position.
	 */
	private void selectItem(int position) {
		if (drawerList != null) {
			drawerList.setItemChecked(position, true);
		}
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(drawerContainer);
		}
		if (callbacks != null) {
			callbacks.onNavigationDrawerItemSelected(position);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Indicate that this fragment would like to influence the set of actions in the action bar.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast happens at attach time, so a host that does not implement
			// NavigationDrawerCallbacks fails here with a clear message instead of at the first
			// tap.
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Drawer should simply synchronize state of the drawer toggle after a
		// config change.
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(config);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The inflated layout root is the ListView itself. attachToRoot is false because the
		// fragment manager adds the returned view to the container.
		drawerList = (ListView) inflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tap is reported to VdsAgent before selectItem handles it.
				VdsAgent.onItemClick(this, parent, view, position, id);
				selectItem(position);
			}
		});

		// Rows use the action bar's themed context. The activated row layout lets setItemChecked
		// in selectItem highlight the chosen row. Positions 0 to 2 map to the three section
		// strings in order, and that position is what the callback receives.
		drawerList
				.setAdapter(new ArrayAdapter<String>(
						getActivity().getActionBar().getThemedContext(),
						android.R.layout.simple_list_item_activated_1,
						android.R.id.text1,
						new String[]{
								getString(R.string.title_section1),
								getString(R.string.title_section2),
								getString(R.string.title_section3),
						}));
		return drawerList;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a later selectItem does not call into an activity that is no longer
		// attached.
		callbacks = null;
	}

	/**
	 * This override and those for pause, resume and the visibility hint keep the framework
	 * behaviour and also pass the event to VdsAgent.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		VdsAgent.onFragmentHiddenChanged(this, hidden);
	}

	@Instrumented
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The selection is reported before dispatch, so it is recorded whether or not the toggle
		// or the superclass consumes it.
		VdsAgent.onOptionsItemSelected(this, item);
		// Let the drawer toggle handle the item first.
		return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		VdsAgent.onFragmentPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		VdsAgent.onFragmentResume(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
	}


	 /**
	 * 由此回调接口的活动的片段必须实现
	 * 在导航抽屉的项目使用 fragments被选中
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}
}
