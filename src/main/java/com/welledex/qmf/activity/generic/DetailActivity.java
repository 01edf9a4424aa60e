package com.welledex.qmf.activity.generic;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import com.welledex.qmf.AppActivity;
import com.welledex.qmf.R;
import com.welledex.qmf.model.Model;
import com.welledex.qmf.widget.AutoResizeTextView;

/**
 * A fairly generic activity for displaying the details of a model instance identified by the
 * intent's data URI.
 * @param <T> The type of model that this activity assumes will be detailed/refreshed
 */
public abstract class DetailActivity<T extends Model> extends AppActivity
{
    /**
     * Null until a subclass calls setEntity. While it is null, onDataSetUpdated does not reload
     * anything.
     */
    private T entity;

    protected AutoResizeTextView titleView;
    protected AutoResizeTextView subtitleView;
    protected WebView webView;
    protected ViewGroup optionsGroup;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme must supply an action bar. getSupportActionBar returns null otherwise, and
        // this line would throw.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("");

        // The layout must be set before the findViewById calls, or every view field ends up null.
        setContentView(R.layout.activity_detail);
        titleView = findViewById(R.id.detail_title);
        subtitleView = findViewById(R.id.detail_subtitle);
        webView = findViewById(R.id.web_view);
        optionsGroup = findViewById(R.id.options_group);

        titleView.setMinTextSize(10);
        subtitleView.setMinTextSize(10);
        webView.setWebViewClient(new Client());
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // With LOAD_NO_CACHE, each page load is fetched again instead of being served from the
        // WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // This runs last so that the views already exist if the subclass calls setEntity, and so
        // updateDisplay, from inside loadData.
        loadData(getIntent().getData());
    }

    @Override
    protected void onDataSetUpdated()
    {
        // A reload happens only after an entity has been assigned. Before that, the pending
        // loadData is responsible for showing content.
        if (entity != null)
            reloadData(getIntent().getData(), entity);
        super.onDataSetUpdated();
    }

    private class Client extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Uri uri = Uri.parse(url);
            // If parsing gives no Uri, returning false lets the WebView load the URL itself.
            if (uri == null)
            {
                Log.e(DetailActivity.this.getClass().getSimpleName(), "Unable to parse URL requested in WebView: " + url);
                return false;
            }
            return shouldOverrideUriLoading(uri);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            DetailActivity.this.onPageStarted(url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            DetailActivity.this.onPageFinished(url);
        }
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
        // Any exception, including one thrown by updateDisplay, closes the activity.
        try
        {
            entity.refresh();
            updateDisplay(entity);
        }
        catch (Exception e)
        {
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
        // Passing null clears the entity, which stops later reloads, but leaves the current
        // display unchanged.
        this.entity = entity;
        if (entity != null)
            updateDisplay(entity);
    }

    /**
     * Override this to set up the title, subtitle, etc.. and to populate optionsGroup.
     * @param entity A non-null value
     */
    protected abstract void updateDisplay(T entity);

    /**
     * Override this to handle any loads (redirects) requested by the WebView.
     * @param uri The requested URI
     * @return true to prevent further processing, false to allow the WebView to load the URI
     */
    protected boolean shouldOverrideUriLoading(Uri uri)
    {
        // By default every link is handed to launchUri, and the WebView never navigates on its
        // own.
        launchUri(uri);
        return true;
    }

    protected void onPageStarted(String url, Bitmap favicon)
    {

    }

    protected void onPageFinished(String url)
    {

    }
}
