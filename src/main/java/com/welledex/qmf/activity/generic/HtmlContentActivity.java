package com.welledex.qmf.activity.generic;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.welledex.qmf.AppActivity;
import com.welledex.qmf.R;
import com.welledex.qmf.model.Model;

/**
 * A fairly generic activity for displaying HTML content for a model instance in a WebView.
 * The loading of the data must be implemented by the subclass.
 * @param <T> The type of model that this activity assumes will be displayed
 */
public abstract class HtmlContentActivity<T extends Model> extends AppActivity
{
    private T entity;

    /**
     * Unlike the detail layouts, this layout has no title views. All content goes through the
     * WebView.
     */
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_html_content);
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progress_bar);

        webView.setWebViewClient(new Client());
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // With LOAD_NO_CACHE, each page load is fetched again instead of being served from the
        // WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // This runs after the views are bound, so setEntity and updateDisplay called from loadData
        // can use getWebView.
        loadData(getIntent().getData());
    }

    @Override
    protected void onDataSetUpdated()
    {
        // A reload happens only after an entity has been assigned.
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
                Log.e(HtmlContentActivity.this.getClass().getSimpleName(), "Unable to parse URL requested in WebView: " + url);
                return false;
            }
            return shouldOverrideUriLoading(uri);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            HtmlContentActivity.this.onPageStarted(url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            HtmlContentActivity.this.onPageFinished(url);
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
        try
        {
            // Any exception from refresh or updateDisplay closes the activity.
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
        // Passing null clears the entity, which stops reloads, but leaves the page unchanged.
        this.entity = entity;
        if (entity != null)
            updateDisplay(entity);
    }

    /**
     * Override this to update the WebView with the details from the provided entity.
     * @param entity The data object being displayed, or the refreshed object if reloadData was called
     */
    protected abstract void updateDisplay(T entity);

    /**
     * Gets the WebView that should be used to render detail content.
     */
    protected final WebView getWebView()
    {
        return webView;
    }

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

    /**
     * Overrides must call super, or the progress bar never hides.
     */
    protected void onPageFinished(String url)
    {
        progressBar.setVisibility(View.GONE);
    }
}
