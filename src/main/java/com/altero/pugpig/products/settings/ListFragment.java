package com.altero.pugpig.products.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;

/**
 * A list fragment representing a list of Items. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in the detail pane.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class ListFragment extends android.support.v4.app.ListFragment {
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * The current activated item position.
     */
    private int mActivatedPosition = AdapterView.INVALID_POSITION;
    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    private Callbacks mCallbacks = null;
    private TextView mSelectedView = null;
    private ArrayAdapter<MenuOptions.Item> adapter = null;

    /**
     * INVALID_POSITION keeps the previous position. Invalidating the adapter makes getView run
     * again, so the highlighted row is restyled.
     */
    private void setActivatedPosition(int position) {
        if(position != AdapterView.INVALID_POSITION) {
            mActivatedPosition = position;
        }

        getListView().setItemChecked(mActivatedPosition, false);
        getListView().setSelection(mActivatedPosition);
        getListView().setSelected(true);
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Only notifies the adapter; it does not rebuild it from a new list.
     */
    public void dataChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof Callbacks)) {
            // Thrown when the host activity does not implement Callbacks.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate, so mCallbacks is normally set here. The adapter is built
        // once from menuOptions().list(), and later changes reach the screen only through
        // dataChanged.
        if (null != mCallbacks) {
            adapter = new ArrayAdapter<MenuOptions.Item>(
                    getActivity(),
                    R.layout.settings_list_item,
                    android.R.id.text1,
                    mCallbacks.menuOptions().list()) {
                // mSelectedView is set only in two-pane mode and only for the activated row. It
                // keeps pointing at the last such view and is passed to the theme for every row.
                public View getView(int position, View convertView, ViewGroup parent) {
                    final boolean twoPane = ((SettingsViewController) getActivity()).mTwoPane;
                    TextView tv = (TextView)super.getView(position, convertView, parent);
                    if(position == mActivatedPosition && twoPane) {
                        mSelectedView = tv;
                    }
                    PPTheme.currentTheme().styleSettingsMenuItems(tv, mSelectedView, twoPane, "Settings.Menu");
                    return tv;
                }
            };
            setListAdapter(adapter);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallbacks = null;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        final boolean twoPane = ((SettingsViewController) getActivity()).mTwoPane;
        // In two-pane mode, tapping the row already shown does nothing, so the detail fragment is
        // not replaced again.
        if(twoPane && position == mActivatedPosition) return;

        super.onListItemClick(listView, view, position, id);

        if (mCallbacks != null) {
            MenuOptions.Item item = mCallbacks.menuOptions().get(position);
            if (item != null) {
                mCallbacks.onItemSelected(item.id);
            }
        }

        setActivatedPosition(position);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!PPTheme.isTablet()) {
            // On tablets the screen name is not reported from here.
            KGAnalyticsManager.sharedInstance().setScreen(((SettingsViewController) getActivity()).screenName());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when no row was activated, which matches the containsKey check on
        // restore.
        if (mActivatedPosition != AdapterView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // On a fresh start in two-pane mode, this opens and marks the first row so the detail pane
        // is not left empty.
        if (null == savedInstanceState && mCallbacks != null && mCallbacks.isTwoPaneMode()) {
            onListItemClick(getListView(), null, 0, 0);
            setActivatedPosition(0);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Linear search by id; a null or unknown id leaves the selection unchanged.
     */
    public void setActivatedItemId(String id) {
        if (id != null && null != mCallbacks && null != mCallbacks.menuOptions() && null != mCallbacks.menuOptions().list()) {
            for (int i = 0; i < mCallbacks.menuOptions().list().size(); i++) {
                if (id.equals(mCallbacks.menuOptions().list().get(i).id)) {
                    setActivatedPosition(i);
                    return;
                }
            }
        }
    }
}
