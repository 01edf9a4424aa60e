package com.welledex.qmf.activity.generic;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.welledex.qmf.AppActivity;
import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.fragment.content.AudioContentFragment;
import com.welledex.qmf.fragment.content.ContentFragment;
import com.welledex.qmf.fragment.content.ImageContentFragment;
import com.welledex.qmf.fragment.content.VideoContentFragment;
import com.welledex.qmf.model.ContentItem;
import com.welledex.qmf.model.Image;
import com.welledex.qmf.model.MapMarker;
import com.welledex.qmf.model.Model;
import com.welledex.qmf.model.Performance;
import com.welledex.qmf.widget.AutoResizeTextView;
import com.welledex.qmf.widget.FavoriteButton;

/**
 * Activity for managing a standard fairly-complex layout including a title/subtitle,
 * image/browse art, primary content item, and an element for managing buttons and other content.
 * @param <T> The type of model that this activity assumes will be refreshed
 */
public abstract class StandardContentActivity<T extends Model> extends AppActivity
                                        implements View.OnClickListener
{
    private T entity;
    private ImageView imageView;
    private AutoResizeTextView titleView;
    private AutoResizeTextView subtitleView;
    private TextView photoCreditView;
    private ImageButton favoriteButton;
    /**
     * The content type of the current primary fragment. It is null before the first
     * updatePrimaryContentFragment call, and "" after a null item.
     */
    private String primaryContentType;
    private ViewGroup primaryContentGroup;
    private ViewGroup optionsGroup;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_standard_content);
        titleView = findViewById(R.id.title_view);
        subtitleView = findViewById(R.id.subtitle_view);
        photoCreditView = findViewById(R.id.photo_credit);
        primaryContentGroup = findViewById(R.id.primary_content_group);
        optionsGroup = findViewById(R.id.options_group);
        favoriteButton = findViewById(R.id.favorite_artist_button);

        titleView.setMinTextSize(10);
        subtitleView.setMinTextSize(10);

        // Start blank and hidden, so nothing stale shows until updateDisplay fills these views.
        titleView.setText("");
        subtitleView.setText("");
        photoCreditView.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.GONE);
        favoriteButton.setSelected(false);

        // Called last, so every view field is bound before the subclass calls setEntity.
        loadData(getIntent().getData());
    }

    /**
     * Returns the ID of the ViewGroup to which primary content fragments should be added.
     */
    protected int getPrimaryContentGroupId()
    {
        // Both getPrimaryContentFragment and updatePrimaryContentFragment use this ID. Override it
        // to host fragments in a different container.
        return R.id.primary_content_group;
    }

    @Override
    protected void onDataSetUpdated()
    {
        if (entity != null)
            reloadData(getIntent().getData(), entity);
        super.onDataSetUpdated();
    }

    @Override
    public void onClick(View v)
    {
        Object tag = v.getTag();
        // Views with no tag, such as a media button given a null tag, are ignored.
        if (tag == null)
            return;

        handleButtonClickWithTag(tag);
    }

    /**
     * Called to handle a click on any button created using the create*Button() helper methods.
     * The default implementation handles URI tags but ignores all others. To implement custom
     * button actions in subclasses, override this method and store non-URI data in the button's
     * tag parameter.
     */
    protected void handleButtonClickWithTag(Object tag)
    {
        // ContentItem and Performance tags set by the create*Button helpers also reach this
        // method. They are ignored unless a subclass overrides it.
        if (tag instanceof Uri)
            launchUri((Uri)tag);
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
            // Any exception from refresh or updateDisplay closes the activity.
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
    public void setEntity(T entity)
    {
        // This method is not final. Overrides should still store the entity, because
        // onDataSetUpdated reloads only when it is non-null.
        this.entity = entity;
        if (entity != null)
            updateDisplay(entity);
    }

    /**
     * Override to populate the layout and options group from the specified entity.
     */
    protected abstract void updateDisplay(T entity);

    /**
     * Returns the primary content group
     */
    protected ViewGroup getPrimaryContentGroup()
    {
        return primaryContentGroup;
    }

    /**
     * Returns the ImageView that shows the primary artwork for this entity. The default
     * implementation creates and assigns the ImageView the first time it is called.
     */
    protected ImageView getImageView()
    {
        // Created lazily and appended to primaryContentGroup. It shares that container with any
        // primary content fragment.
        if (imageView == null)
        {
            imageView = new ImageView(this);
            primaryContentGroup.addView(imageView);
        }

        return imageView;
    }

    /**
     * Gets the AutoResizeTextView for displaying the content's title.
     */
    protected AutoResizeTextView getTitleView()
    {
        return titleView;
    }

    /**
     * Gets the AutoResizeTextView for displaying the content's subtitle.
     */
    protected AutoResizeTextView getSubtitleView()
    {
        return subtitleView;
    }

    /**
     * Gets the button for setting or unsetting the content's favorited status.
     */
    protected ImageButton getFavoriteButton()
    {
        return favoriteButton;
    }

    /**
     * Gets the container for content buttons and non-primary content.
     */
    protected ViewGroup getOptionsGroup()
    {
        return optionsGroup;
    }

    /**
     * Assigns a drawable to use as the primary content image.
     */
    protected void setImage(Drawable drawable)
    {
        getImageView().setImageDrawable(drawable);
    }

    /**
     * Assigns a bitmap to use as the primary content image.
     */
    protected void setImage(Bitmap bitmap)
    {
        getImageView().setImageBitmap(bitmap);
    }

    /**
     * Loads the specified Image from its associated asset and sets the primary content image
     * for the layout, showing any available copyright attribution if the image is in fact
     * set. If the image is null or the asset file cannot be loaded, a drawable wil be loaded
     * from the indicated resource, and the copyright field will be ignored (no attribution will
     * occur).
     */
    protected void setImage(Image image, int fallbackImageResourceId)
    {
        photoCreditView.setVisibility(View.GONE);

        Bitmap imageBitmap = null;
        // A null image goes straight to the fallback resource.
        if (image != null)
            imageBitmap = getAssetDecoder().loadImageAssetBitmap(image.getFileName());

        if (imageBitmap == null)
        {
            setImage(getResources().getDrawable(fallbackImageResourceId));
        }
        else
        {
            // image is non-null here, because a bitmap is only loaded when image is non-null.
            String copyright = image.getCopyright();
            if ((copyright != null) && (copyright.length() > 0))
            {
                photoCreditView.setText("Photo credit: " + copyright);
                photoCreditView.setVisibility(View.VISIBLE);
            }
            setImage(imageBitmap);
        }
    }

    /**
     * Shows or hides the title and subtitle views.
     */
    protected void setHasTitle(boolean flag)
    {
        if (flag)
        {
            titleView.setVisibility(View.VISIBLE);
            subtitleView.setVisibility(View.VISIBLE);
        }
        else
        {
            titleView.setVisibility(View.GONE);
            subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Configures the title to have or not have a second line in which to render the subtitle
     * content. Mainly useful for tweaking the layout if the subtitle is hidden.
     */
    protected void setHasSubtitle(boolean flag)
    {
        if (flag)
            titleView.setPadding(dipsToPixels(5), 0, 0, dipsToPixels(25));
        else
            titleView.setPadding(dipsToPixels(5), 0, 0, dipsToPixels(5));
    }

    /**
     * Shows or hides the favorite button.
     */
    protected void setHasFavoriteButton(boolean flag)
    {
        if (flag)
            favoriteButton.setVisibility(View.VISIBLE);
        else
            favoriteButton.setVisibility(View.GONE);
    }

    /**
     * Gets the fragment responsible for rendering primary content. If not found, returns null.
     */
    protected ContentFragment getPrimaryContentFragment()
    {
        FragmentManager mgr = getSupportFragmentManager();
        // Returns null when the container is empty. The cast throws if the container holds a
        // fragment that is not a ContentFragment.
        return (ContentFragment) mgr.findFragmentById(getPrimaryContentGroupId());
    }

    /**
     * Creates, assigns, and shows a new inline ContentFragment for the specified ContentItem
     * within the detail layout's primary content element. If an existing fragment is present and its
     * content type matches the specified item, it will be reused rather than recreated.
     * @return The ContentFragment that is currently displaying the object
     */
    protected ContentFragment updatePrimaryContentFragment(ContentItem item)
    {
        ContentFragment existingFragment = getPrimaryContentFragment();
        // A null item maps to "". This keeps the equals calls null-safe and matches no known type,
        // so any existing fragment is removed.
        String desiredType = "";
        if (item != null)
            desiredType = item.getType();
        ContentFragment newFragment = null;

        // The existing fragment is reused only when one is present and its recorded type matches
        // the desired type.
        if ((existingFragment == null) || (primaryContentType == null) ||
            (!primaryContentType.equals(desiredType)))
        {
            //We must switch fragment types. Either that or we have failed to have one at all.
            if (desiredType.equals("video"))
                newFragment = new VideoContentFragment();
            else if (desiredType.equals("audio"))
                newFragment = new AudioContentFragment();
            else if (desiredType.equals("image"))
                newFragment = new ImageContentFragment();

            FragmentManager fmgr = getSupportFragmentManager();
            // Replace if there is an old fragment, add if the container is empty, and remove if
            // the new type has no fragment. commit runs asynchronously, so the fragment is
            // configured below before it is attached. State loss is allowed, so a load that ends
            // while the activity is in the background still shows.
            if ((existingFragment != null) && (newFragment != null))
                fmgr.beginTransaction().replace(getPrimaryContentGroupId(), newFragment).commitAllowingStateLoss();
            else if (newFragment != null)
                fmgr.beginTransaction().add(getPrimaryContentGroupId(), newFragment).commitAllowingStateLoss();
            else if (existingFragment != null)
                fmgr.beginTransaction().remove(existingFragment).commitAllowingStateLoss();

            // Recorded even when no fragment was created. A later call with the same type then
            // does nothing.
            primaryContentType = desiredType;
        }
        else
            newFragment = existingFragment;

        //Assign the new content
        if (newFragment != null)
        {
            newFragment.setInline(true);
            newFragment.setContentItem(item);
        }

        //Return the current active fragment
        return newFragment;
    }

    /**
     * Helper method to update the layout parameters of the specified view to add a 10dp top margin
     * to it. Does nothing if the view's layout parameters are not MarginLayoutParams.
     */
    protected void addTopMarginToView(View view)
    {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof ViewGroup.MarginLayoutParams))
            return;

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)params;
        // 10dp replaces any existing top margin. setLayoutParams is needed for the change to
        // trigger a relayout.
        marginParams.topMargin = dipsToPixels(10);
        view.setLayoutParams(marginParams);
    }

    /**
     * Creates a new ContentItem button, adds it to the end of the specified group, and returns
     * it. Assigns the button's tag to the provided ContentItem for use in the click handler.
     */
    protected View createContentItemButton(ViewGroup container, String label,
                                           String detailText, ContentItem item)
    {
        // Inflated without attaching, so the layout params come from the container before addView.
        View btn = getLayoutInflater().inflate(R.layout.btn_content_item, container, false);

        ImageView iconView = btn.findViewById(R.id.button_icon);
        ImageView secondaryIconView = btn.findViewById(R.id.secondary_icon);
        TextView labelView = btn.findViewById(R.id.button_label);
        TextView detailView = btn.findViewById(R.id.detail_text);

        labelView.setText(label);
        // A null or empty detailText hides the detail line.
        if ((detailText != null) && (detailText.length() > 0))
            detailView.setText(detailText);
        else
            detailView.setVisibility(View.GONE);
        secondaryIconView.setVisibility(View.GONE);

        if (item != null)
        {
            // An asset icon takes priority over a resource ID. If the asset fails to load, the
            // layout's default icon stays and the resource is not tried.
            if (item.getBrowseIconAssetFileName() != null)
            {
                Bitmap btnBmp = getAssetDecoder().
                                        loadImageAssetBitmapWithDensity(item.getBrowseIconAssetFileName());
                if (btnBmp != null)
                    iconView.setImageBitmap(btnBmp);
            }
            else if (item.getBrowseIconResourceId() != null)
                iconView.setImageResource(item.getBrowseIconResourceId());

            // No tag is set for a null item, so clicking does nothing.
            btn.setTag(item);
        }

        btn.setOnClickListener(this);
        container.addView(btn);
        return btn;
    }

    /**
     * Creates a new map-marker button, adds it to the end of the specified group, and returns it.
     * When clicked, it launches the URI of the given marker.
     */
    protected View createMapMarkerButton(ViewGroup container, String label, String detailText,
                                         MapMarker marker)
    {
        View btn = getLayoutInflater().inflate(R.layout.btn_content_item, container, false);

        ImageView iconView = btn.findViewById(R.id.button_icon);
        ImageView secondaryIconView = btn.findViewById(R.id.secondary_icon);
        TextView labelView = btn.findViewById(R.id.button_label);
        TextView detailView = btn.findViewById(R.id.detail_text);

        labelView.setText(label);
        if ((detailText != null) && (detailText.length() > 0))
            detailView.setText(detailText);
        else
            detailView.setVisibility(View.GONE);
        iconView.setImageResource(R.drawable.icon_marker);
        secondaryIconView.setVisibility(View.GONE);

        if (marker != null)
        {
            // A Uri tag, so the default click handler launches the marker. A null marker leaves
            // the button with no action.
            Uri markerUri = UriResolver.getUriForMapMarkerId(marker.getId());
            btn.setTag(markerUri);
        }

        btn.setOnClickListener(this);
        container.addView(btn);
        return btn;
    }

    /**
     * Creates a new performance button, adds it to the end of the specified container, and returns
     * it. Assigns the button's tag to the provided Performance for use in the click handler.
     */
    protected View createPerformanceButton(ViewGroup container, CharSequence label,
                                           CharSequence detailText, Performance performance)
    {
        View btn = getLayoutInflater().inflate(R.layout.btn_performance, container, false);

        TextView labelView = btn.findViewById(R.id.title_view);
        TextView detailView = btn.findViewById(R.id.subtitle_view);
        FavoriteButton favButton = btn.findViewById(R.id.favorite_button);

        labelView.setText(label);
        // Unlike the content-item buttons, the detail view stays visible even when detailText is
        // null or empty.
        detailView.setText(detailText);

        if (performance != null)
        {
            favButton.setPerformance(performance);
            // A Performance tag is handled only if handleButtonClickWithTag is overridden. A null
            // performance also hides the favorite control.
            btn.setTag(performance);
        }
        else
            favButton.setVisibility(View.GONE);

        btn.setOnClickListener(this);
        container.addView(btn);
        return btn;
    }

    /**
     * Creates a new media button, adds it to the end of the specified group, and returns it.
     * If tag is a URI, clicking on the button will open up a viewer for that URI.
     * @param container The group to which the button should be added
     * @param iconResourceId The drawable resource ID of the button's icon
     * @param label The label text to display for the buton
     * @param tag The tag value for the button to use for routing the click. If this is a Uri
     *            instance, clicking on the button will open up a viewer for that URI
     * @return The newly-created and added button
     */
    protected View createMediaButton(ViewGroup container, int iconResourceId, String label, Object tag)
    {
        View btn = getLayoutInflater().inflate(R.layout.btn_media, container, false);

        ImageView iconView = btn.findViewById(R.id.button_icon);
        TextView labelView = btn.findViewById(R.id.button_label);

        iconView.setImageResource(iconResourceId);
        labelView.setText(label);
        btn.setOnClickListener(this);
        // A null tag makes clicks do nothing. A Uri tag launches that Uri.
        btn.setTag(tag);

        container.addView(btn);
        return btn;
    }

    /**
     * Creates a new text description and adds it to the passed-in ViewGroup.
     */
    protected View createDescriptionView(ViewGroup container, Spanned text)
    {
        View v = getLayoutInflater().inflate(R.layout.plain_text_description, container, false);
        TextView tv = v.findViewById(R.id.text_view);
        tv.setText(text);

        container.addView(v);
        return v;
    }
}
