package com.welledex.qmf.activity.generic;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.welledex.qmf.AppActivity;
import com.welledex.qmf.R;
import com.welledex.qmf.model.Model;

/**
 * A fairly generic activity for displaying a ListView populated with rows of data detailing a
 * model object identified by the intent's data URI.
 * @param <T> The type of model object that this activity will use to populate the list
 */
public abstract class DetailListActivity<T extends Model> extends AppActivity 
                                             implements AdapterView.OnItemClickListener
{
    /**
     * Bundle key for the index of the first visible row. It holds a row position, not a pixel
     * offset.
     */
    private static final String STATE_LIST_SCROLL_OFFSET = "ListScrollOffset";
    
    private T entity;
    private ListView listView;
    private ProgressBar progressBar;
    private ListAdapter listAdapter;
    /**
     * A row index to jump to once an adapter is assigned. 0 means no jump.
     */
    private int savedScrollOffset;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("");

        setContentView(R.layout.activity_list);
        listView = findViewById(R.id.list_view);
        progressBar = findViewById(R.id.progress_bar);
        listView.setOnItemClickListener(this);
        // Stays visible until setListAdapter hides it.
        progressBar.setVisibility(View.VISIBLE);

        if (savedInstanceState != null)
        {
            // This must be read before loadData runs, because a synchronous setListAdapter call
            // applies it straight away.
            savedScrollOffset = savedInstanceState.getInt(STATE_LIST_SCROLL_OFFSET, 0);
            if (listAdapter == null)
                loadData(getIntent().getData());
        }
        else
        {
            if (listAdapter == null)
                loadData(getIntent().getData());
            else
                listView.setAdapter(listAdapter);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only saved when scrolled past the first row. A missing key already restores as 0.
        if ((listView != null) && (listView.getFirstVisiblePosition() > 0))
            outState.putInt(STATE_LIST_SCROLL_OFFSET, listView.getFirstVisiblePosition());
    }

    @Override
    protected void onDataSetUpdated()
    {
        if (entity != null)
            reloadData(getIntent().getData(), entity);
        super.onDataSetUpdated();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
    {
        // The item is looked up through the ListView, and null items are ignored.
        Object item = listView.getItemAtPosition(position);
        if (item != null)
            handleItemClick(item);
    }

    /**
     * Implement this to load the entity for the specified URI.
     */
    protected abstract void loadData(Uri uri);

    /**
     * Override this to customize how the model entity is updated.
     * The default implementation refreshes the entity and finishes the activity on failure.
     * @param uri The URI being viewed
     * @param entity The entity currently being displayed
     */
    protected void reloadData(Uri uri, T entity)
    {
        try
        {
            entity.refresh();
            updateDisplay(entity);
        }
        catch (Exception e)
        {
            // Any exception, including one thrown by updateDisplay, closes the activity.
            finish();
        }
    }

    /**
     * Gets the model entity for which details are currently being displayed.
     */
    public final T getEntity()
    {
        return entity;
    }

    /**
     * Assigns a data object to display, and updates the display to show it. Calls updateDisplay
     * with the new data object if it is not null.
     */
    public final void setEntity(T entity)
    {
        this.entity = entity;
        // Passing null clears the entity, which stops later reloads, but leaves the list
        // unchanged.
        if (entity != null)
            updateDisplay(entity);
    }

    /**
     * Override this to initialize the ListView with the desired content.
     * @param entity A non-null value
     */
    protected abstract void updateDisplay(T entity);
    
    /**
     * Returns the existing ListView instance, or null if it has not yet been created. 
     */
    protected ListView getListView()
    {
        return listView;
    }
    
    /**
     * Returns the existing ProgressBar instance, or null if it has not yet been created.
     */
    protected ProgressBar getProgressBar()
    {
        return progressBar;
    }
    
    /**
     * Returns the existing ListAdapter instance, or null if it has not yet been assigned.
     */
    protected ListAdapter getListAdapter()
    {
        return listAdapter;
    }
    
    /**
     * Assigns the ListAdapter to use for the ListView.
     */
    protected void setListAdapter(ListAdapter adapter)
    {
        this.listAdapter = adapter;
        // Valid only after onCreate. Before it, listView and progressBar are null and this throws.
        listView.setAdapter(adapter);
        // INVISIBLE keeps the bar's layout space, unlike GONE.
        progressBar.setVisibility(View.INVISIBLE);
        
        if (savedScrollOffset > 0)
            listView.setSelection(savedScrollOffset);
        savedScrollOffset = 0;
    }

    /**
     * Override this to handle ListView item clicks. The default implementation launches the item
     * if it is a URI and ignores it otherwise.
     * @param item The object that was clicked, the same as what you passed to the adapter view
     */
    protected void handleItemClick(Object item)
    {
        // Items that are not a Uri are ignored unless a subclass overrides this method.
        if (item instanceof Uri)
            launchUri((Uri)item);
    }
}
