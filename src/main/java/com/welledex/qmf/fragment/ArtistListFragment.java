/*
 * Shows the festival lineup, which is the artists not flagged unlisted, in display order, with an
 * optional genre filter. A background ListLoadTask runs the query. onDataLoaded then gathers the
 * genres present, drops a stored filter that matches none of them, and sortAndFilter hands a
 * filtered copy to the adapter. The filter is shared through UserStateManager: it is read in
 * onCreate and written when the genre dialog closes, and the filter icon shows the stored value.
 * Lifecycle hooks cancel a running load when state is saved and restart it later, and a local
 * favorites broadcast redraws the rows.
 */
package com.welledex.qmf.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welledex.qmf.App;
import com.welledex.qmf.AppFragment;
import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.DataQueryTask;
import com.welledex.qmf.FavoritesList;
import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.UserStateManager;
import com.welledex.qmf.activity.ArtistActivity;
import com.welledex.qmf.dao.ArtistDao;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.filter.ArtistFilter;
import com.welledex.qmf.model.Artist;
import com.welledex.qmf.model.Genre;
import com.welledex.qmf.widget.adapter.ArtistListAdapter;
import com.welledex.qmf.widget.adapter.CategoryMultiSelectAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArtistListFragment extends AppFragment implements CategoryFilterFragment.ItemSelectionListener<Genre> {
    private static final String TAG = "ArtistListFragment";
    /**
     * Key for the index of the first visible row; sortAndFilter restores it with setSelection when
     * it creates the adapter.
     */
    private static final String STATE_LIST_SCROLL_OFFSET = "ArtistListFragment.ListScrollOffset";
    /**
     * Key for a flag meaning a load was cancelled while state was saved and must run again.
     */
    private static final String STATE_LOAD_IN_PROGRESS = "ArtistListFragment.LoadInProgress";
    private static final String MENU_ITEM_FILTER = "Genres";

    /**
     * Distinct genres of the loaded artists, sorted; null until the first load finishes, and while
     * null the filter menu item does nothing.
     */
    protected List<Genre> allGenres;
    /**
     * Full, unfiltered query result; sortAndFilter filters a copy, so this list never shrinks.
     */
    protected List<Artist> allArtists;
    private ArtistListAdapter listAdapter;
    private ListView listView;
    private ProgressBar progressBar;
    private ListLoadTask listLoadTask;
    protected MenuItem filterButton;
    /**
     * Null means no filtering; the dialog sets it only when it excludes at least one genre.
     */
    protected ArtistFilter filter;
    private BroadcastReceiver favoritesChangedReceiver;
    /**
     * Stays 0 when nothing was saved, which sortAndFilter treats as no scroll to restore.
     */
    private int savedScrollOffset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // May be null when no genre filter is stored.
        filter = UserStateManager.getInstance().getArtistListFilter();

        // Only redraws the rows, without querying again; the null check covers favorites changes
        // that arrive before the first load has built the adapter.
        favoritesChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
        };
        IntentFilter favoritesChangedFilter = new IntentFilter();
        favoritesChangedFilter.addAction(FavoritesList.ACTION_FAVORITES_UPDATED);
        // Registered once per fragment instance and unregistered in onDestroy, so it stays active
        // while only the view is torn down.
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(favoritesChangedReceiver, favoritesChangedFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_artist_list, container, false);
        listView = v.findViewById(R.id.list_view);
        progressBar = v.findViewById(R.id.progress_bar);
        // Hidden until a load starts; onPreExecute shows it.
        progressBar.setVisibility(View.INVISIBLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only Artist rows open the detail screen, which is addressed by a URI built from
                // the artist id.
                Object clickedObject = listView.getItemAtPosition(position);
                if (clickedObject != null && clickedObject instanceof Artist) {
                    Intent intent = new Intent(getActivity(), ArtistActivity.class);
                    intent.setData(UriResolver.getUriForArtistId(((Artist) clickedObject).getId()));
                    startActivity(intent);
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(savedInstanceState != null) {
            savedScrollOffset = savedInstanceState.getInt(STATE_LIST_SCROLL_OFFSET);
            // A kept adapter goes on the new ListView; a reload then refills it.
            if(listAdapter != null)
                listView.setAdapter(listAdapter);
            // Queries again when no adapter survived, or when a load was cancelled during
            // onSaveInstanceState.
            if(listAdapter == null || savedInstanceState.getBoolean(STATE_LOAD_IN_PROGRESS))
                reloadData();
        } else {
            // Without saved state, a fragment that still holds its adapter reuses the loaded data
            // for the new view instead of querying again.
            if(listAdapter == null)
                reloadData();
            else
                listView.setAdapter(listAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load cancelled when the state was saved starts again if this fragment was not recreated.
        if(listLoadTask != null && listLoadTask.isCancelled())
            reloadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(favoritesChangedReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Position 0 is not stored; the restored getInt then yields 0, which means no scroll.
        if(listView != null && listView.getFirstVisiblePosition() > 0)
            savedInstanceState.putInt(STATE_LIST_SCROLL_OFFSET, listView.getFirstVisiblePosition());
        // A running load is cancelled and flagged so the restored fragment starts it again, or
        // onResume does if the fragment is kept. A cancelled AsyncTask does not deliver
        // onPostExecute.
        if(listLoadTask != null && listLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
            // Passing false leaves the background query running to its end without interrupting
            // it.
            listLoadTask.cancel(false);
            savedInstanceState.putBoolean(STATE_LOAD_IN_PROGRESS, true);
        }
    }

    @Override
    public void onDataSetUpdated() {
        super.onDataSetUpdated();
        // Reloads only after the last load has reached FINISHED, so it never starts a second query
        // beside a load that is still running.
        if(listLoadTask != null && listLoadTask.getStatus() == AsyncTask.Status.FINISHED)
            reloadData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item is later recognized by its title, so MENU_ITEM_FILTER serves as both label and
        // identifier.
        filterButton = menu.add(MENU_ITEM_FILTER);
        updateActionBarState();
        MenuItemCompat.setShowAsAction(filterButton, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getTitle().equals(MENU_ITEM_FILTER)) {
            // With no genres loaded there is nothing to offer, so the tap is consumed and ignored.
            if(allGenres == null)
                return true;

            final CategoryMultiSelectAdapter<Genre> adapter = new CategoryMultiSelectAdapter<>(App.getContext(), allGenres, new AssetDecoder(App.getContext()));
            final CategoryFilterFragment<Genre> filterDialog = new CategoryFilterFragment<>();
            // With no filter every genre starts checked; otherwise only the loaded genres whose
            // ids the filter allows are checked.
            if(filter == null)
                adapter.selectAllObjects();
            else
                adapter.setSelectedObjects(filter.filterGenres(allGenres));
            filterDialog.setListAdapter(adapter);
            filterDialog.setItemSelectionListener(this);
            filterDialog.setOnDialogDismissListener(new CategoryFilterFragment.OnDialogDismissListener() {
                @Override
                public void onDialogDismiss(DialogFragment dialog) {
                    Set<Genre> selectedObjects = adapter.getSelectedObjects();
                    ArtistFilter newFilter = null;
                    // Checking every genre stores null rather than a filter, so "all" is the same
                    // as no filter. Example: with 5 genres, 5 checked gives null, while 4 checked
                    // gives a filter of those 4 ids.
                    if(selectedObjects.size() < allGenres.size()) {
                        newFilter = new ArtistFilter();
                        newFilter.setAllowedGenres(selectedObjects);
                    }
                    // Stored before updateActionBarState, which reads the stored value rather than
                    // the field.
                    UserStateManager.getInstance().setArtistListFilter(newFilter);
                    filter = newFilter;
                    // sortAndFilter needs the loaded list.
                    if(allArtists != null)
                        sortAndFilter();
                    updateActionBarState();
                }
            });
            filterDialog.show(getFragmentManager(), "GenreFilterDialog");

            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onFilterItemSelected(CategoryFilterFragment<Genre> dialog, Genre category) {
        return true; //All items are selectable
    }

    @Override
    public boolean onFilterItemDeselected(CategoryFilterFragment<Genre> dialog, Genre category) {
        // Refuses to uncheck the last checked genre, so the selection never becomes empty. With 2
        // checked, 2 > 1 allows it; with 1 checked it is refused.
        return (dialog.getListAdapter().getSelectedObjects().size() > 1);
    }

    protected void reloadData() {
        // A new task is made each time because an AsyncTask runs only once; the field holds the
        // latest one for the status checks in the lifecycle hooks.
        listLoadTask = new ListLoadTask();
        listLoadTask.execute(null, null);
    }

    protected void onDataLoaded(List<Artist> loadedData) {
        // Artists without a genre add nothing here, and the set keeps each genre once; the list is
        // then sorted by Genre's own ordering.
        Set<Genre> genresSet = new HashSet<>();
        for(Artist a : loadedData) {
            if(a.getGenre() != null)
                genresSet.add(a.getGenre());
        }
        List<Genre> loadedGenres = new ArrayList<>(genresSet);
        Collections.sort(loadedGenres);

        allArtists = loadedData;
        allGenres = loadedGenres;

        // A stored filter that matches none of the loaded genres is cleared, so the list is not
        // left empty. A filter that matches some genres is kept as it is, including ids that no
        // longer exist.
        if(filter != null) {
            Set<Genre> validGenres = filter.filterGenres(allGenres);
            if(validGenres.size() == 0) {
                //None of the filtered genres exist any more. Reset the filter.
                UserStateManager.getInstance().setArtistListFilter(null);
                filter = null;
            }
        }

        sortAndFilter();
    }

    protected void sortAndFilter() {
        // Filters a copy so that allArtists stays complete for later filter changes.
        List<Artist> filteredList = new ArrayList<>(allArtists);
        if(filter != null)
            filter.filter(filteredList);
        // The first result builds the adapter and applies the saved scroll once; later results
        // pass the new list to the existing adapter.
        if(listAdapter == null) {
            listAdapter = new ArtistListAdapter(App.getContext(), filteredList, new AssetDecoder(App.getContext()));
            listView.setAdapter(listAdapter);
            if(savedScrollOffset > 0)
                listView.setSelection(savedScrollOffset);
        } else
            listAdapter.setArtists(filteredList);
    }

    protected void updateActionBarState() {
        if(filterButton == null)
            return;
        // The icon follows the stored filter, not the fragment's field.
        if(UserStateManager.getInstance().getArtistListFilter() == null)
            filterButton.setIcon(R.drawable.ic_filter);
        else
            filterButton.setIcon(R.drawable.ic_filter_selected);
    }

    /**
     * Loads list data in the background.
     */
    private class ListLoadTask extends DataQueryTask<Void, Void, List<Artist>> {
        /**
         * Shows the spinner as a load starts; onPostExecute hides it once the data is applied.
         */
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Leaves out artists flagged unlisted and orders the rest by their display-order column.
         */
        protected List<Artist> doQuery(DaoSession session, Void... voids) {
            return session.getArtistDao().queryBuilder()
                    .where(ArtistDao.Properties.Unlisted.eq(false))
                    .orderAsc(ArtistDao.Properties.DisplayOrder)
                    .list();
        }

        /**
         * Stores the data and refreshes the list before hiding the spinner.
         */
        protected void onPostExecute(List<Artist> loadedData) {
            onDataLoaded(loadedData);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns text to display in the action bar.
     */
    public String getActionBarTitle() {
        return "Lineup";
    }
}
