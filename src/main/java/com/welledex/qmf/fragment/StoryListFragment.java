/*
 * Lists stories in display order and opens the screen UriResolver picks for a tapped story.
 * Loading runs in a ListLoadTask: it leaves out unlisted stories and stories with no content
 * items, and hands the result to setListData on the UI thread. The adapter is a field, so it
 * survives view re-creation and onViewCreated puts it back on the new ListView. A load still
 * running when state is saved is cancelled and flagged, and the flag makes onViewCreated start
 * another; onResume restarts it if the fragment was not recreated.
 */
package com.welledex.qmf.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welledex.qmf.AppFragment;
import com.welledex.qmf.DataQueryTask;
import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.StoryDao;
import com.welledex.qmf.model.Story;
import com.welledex.qmf.widget.adapter.ModelListAdapter;

import java.util.ArrayList;
import java.util.List;

public class StoryListFragment extends AppFragment {
    private final static String TAG = "StoryListFragment";
    private final static String STATE_LIST_SCROLL_OFFSET = "StoryListFragment.ListScrollOffset";
    private final static String STATE_LOAD_IN_PROGRESS = "StoryListFragment.LoadInProgress";

    private ProgressBar progressBar;
    private ListView listView;
    private ModelListAdapter<Story> listAdapter;
    private ListLoadTask listLoadTask;
    /**
     * The first visible list position to go back to, not a pixel offset; 0 means nothing to
     * restore.
     */
    private int savedScrollOffset;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.welledex.qmf.R.layout.activity_story_list, container, false);

        listView = view.findViewById(R.id.list_view);
        progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = listView.getItemAtPosition(position);
                // Rows that are not stories are ignored, as are stories with no content items,
                // which have nothing to open.
                if (obj == null || !(obj instanceof Story)) {
                    return;
                }
                Story story = ((Story)obj);
                Uri dataUri = UriResolver.getUriForStoryId(story.getId());
                if (story.getContentItemRefs().isEmpty()) {
                    return;
                }

                Intent i = new Intent(getActivity(), UriResolver.getHandlerClassForUri(dataUri));
                i.setData(dataUri);
                startActivity(i);
            }
        });

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // The offset is only saved when above 0, so getInt returns its default of 0 when it is
            // absent.
            savedScrollOffset = savedInstanceState.getInt(STATE_LIST_SCROLL_OFFSET);
            // A kept adapter goes on the new ListView; a reload then refills it.
            if (listAdapter != null)
                listView.setAdapter(listAdapter);
            if (listAdapter == null || savedInstanceState.getBoolean(STATE_LOAD_IN_PROGRESS))
                reloadData();
        }
        else {
            if (listAdapter == null)
                reloadData();
            else
                listView.setAdapter(listAdapter);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // A load cancelled when the state was saved starts again if this fragment was not recreated.
        if (listLoadTask != null && listLoadTask.isCancelled())
            reloadData();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a list scrolled past its first row is recorded.
        if (listView.getFirstVisiblePosition() > 0) {
            outState.putInt(STATE_LIST_SCROLL_OFFSET, listView.getFirstVisiblePosition());
        }

        // A running load is cancelled without interruption and flagged, so onViewCreated starts a
        // new one; onResume starts one if the fragment is kept.
        if (listLoadTask != null && listLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
            listLoadTask.cancel(false);
            outState.putBoolean(STATE_LOAD_IN_PROGRESS, true);
        }
    }


    @Override
    public void onDataSetUpdated() {
        super.onDataSetUpdated();
        // Only reloads after a finished load; with no load yet or one still running, no new task
        // starts.
        if (listLoadTask != null && listLoadTask.getStatus() == AsyncTask.Status.FINISHED)
            reloadData();
    }


    protected void reloadData() {
        // An AsyncTask can execute only once, so each reload makes a new task.
        listLoadTask = new ListLoadTask();
        listLoadTask.execute(null, null);
    }


    protected void setListData(List<Story> stories) {
        // The first result makes the adapter and applies the saved position once; later results
        // only replace the rows, so the list keeps its adapter.
        if (listAdapter == null) {
            listAdapter = new ModelListAdapter<Story>(listView.getContext(), stories);
            listView.setAdapter(listAdapter);
            if (savedScrollOffset > 0)
                listView.setSelection(savedScrollOffset);
        }
        else {
            listAdapter.replaceArray(stories);
        }
    }


    @Override
    public String getActionBarTitle() {
        return "Info";
    }


    private class ListLoadTask extends DataQueryTask<Void, Void, List<Story>> {
        @Override
        protected void onPreExecute() {
            // Shown before the query starts; a cancelled task does not reach onPostExecute, so the
            // bar stays up until a later load finishes.
            progressBar.setVisibility(View.VISIBLE);
        }


        @Override
        protected List<Story> doQuery(DaoSession daoSession, Void... params) {
            //Fetch the stories
            List<Story> stories = daoSession.getStoryDao().queryBuilder()
                    .orderAsc(StoryDao.Properties.DisplayOrder)
                    .list();

            //Skip unlisted stories and stories without content items
            List<Story> allowedStories = new ArrayList<Story>();
            for (Story story : stories) {
                // Same rule as the click handler: a story with no content items would open
                // nothing, so it is never listed.
                if (story.getUnlisted() || story.getContentItemRefs().isEmpty())
                    continue;
                allowedStories.add(story);
            }
            return allowedStories;
        }


        @Override
        protected void onPostExecute(List<Story> stories) {
            // onPostExecute runs on the UI thread, so the views can be touched here.
            setListData(stories);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
