/*
 * Adapts a list of artists for an alphabetically indexed list. setArtists groups artists by the
 * upper-cased first character of their sort key and sorts the group titles. It then flattens them
 * into one items list, with each title String followed by the Artist objects of its group. getView
 * picks a heading or an artist row layout by the item's class and binds the name, thumbnail, genre
 * and a favourite toggle backed by FavoritesList. For fast scrolling, the SectionIndexer methods
 * expose the titles and map a section number to its heading's position, computed lazily from
 * items.
 */
package com.welledex.qmf.widget.adapter;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.FavoritesList;
import com.welledex.qmf.R;
import com.welledex.qmf.model.Artist;
import com.welledex.qmf.model.Genre;
import com.welledex.qmf.model.Image;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An adapter class used for presenting artist lists
 */
public class ArtistListAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Values run 0 and 1 to match the two view types reported by getViewTypeCount.
     */
    private static final int VIEW_TYPE_HEADING = 0;
    private static final int VIEW_TYPE_ROW = 1;
    
    /**
     * Cached in each row view's tag. Heading views fill only primaryTextView; the other fields are
     * set only for artist rows.
     */
    static class ViewHolder {
        TextView primaryTextView;
        TextView secondaryTextView;
        ImageView thumbView;
        ImageButton favoriteButton;
    }
    
    /**
     * Mixed list: String entries are section headings and Artist entries are rows. It is empty
     * until setArtists runs.
     */
    private List<Object> items;
    /**
     * Built on the first getPositionForSection call after setArtists(), which clears it.
     */
    private SparseIntArray positionsForSections;
    private List<String> sectionTitles;
    private LayoutInflater inflater;
    protected ImageLoader imageLoader;
    protected DisplayImageOptions imageLoaderOptions;
    protected AssetDecoder assetDecoder;
    
    public ArtistListAdapter(Context context, List<Artist> artists, AssetDecoder assetDecoder) {
        super();
        
        this.assetDecoder = assetDecoder;
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        
        items = new ArrayList<Object>();
        
        imageLoader = ImageLoader.getInstance();
        imageLoaderOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.thumb_generic)
                .showImageOnFail(R.drawable.thumb_generic)
                .showImageForEmptyUri(R.drawable.thumb_generic)
                .cacheInMemory(true)
                .build();
        
        // With null, no sections exist yet and getSections returns an empty array.
        if(artists!=null) {
            setArtists(artists);
        }
    }
    
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }
    
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getViewTypeCount() {
        // One layout per item class. The list hands getView only recycled views of the item's own
        // type, so the ViewHolder found in the tag always matches the item.
        return 2;
    }
    
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if(item instanceof String) {
            return VIEW_TYPE_HEADING;
        }
        else {
            return VIEW_TYPE_ROW;
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        
        Object item = items.get(position);
        
        if(view==null) {
            holder = new ViewHolder();
            
            if(item instanceof String) {
                view = inflater.inflate(R.layout.list_section_heading, parent, false);
                holder.primaryTextView = view.findViewById(R.id.primary_text);
            }
            else {
                view = inflater.inflate(R.layout.list_row_artist, parent, false);
                holder.primaryTextView = view.findViewById(R.id.primary_text);
                holder.secondaryTextView = view.findViewById(R.id.secondary_text);
                holder.thumbView = view.findViewById(R.id.primary_thumb);
                holder.favoriteButton = view.findViewById(R.id.favorite_artist_button);
                // The button is kept out of focus so the row itself still receives list item
                // clicks while the button handles its own taps.
                holder.favoriteButton.setFocusable(false);
                holder.favoriteButton.setFocusableInTouchMode(false);
                holder.favoriteButton.setClickable(true);
                holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position stored at each binding, not one captured when the
                        // view was made. This way a recycled row acts on the artist it currently
                        // shows.
                        Integer itemPosition = (Integer)v.getTag();
                        // The selected state flips first, and the new state decides whether the
                        // artist is added to or removed from the favourites.
                        v.setSelected(!v.isSelected());
                        if(v.isSelected()) {
                            FavoritesList.addArtist((Artist) items.get(itemPosition));
                        }
                        else {
                            FavoritesList.removeArtist((Artist) items.get(itemPosition));
                        }
                    }
                });
            }
            
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }
        
        if(item instanceof String) {
            holder.primaryTextView.setText((String)item);
        }
        else if(item instanceof Artist) {
            Artist artist = (Artist) item;
            holder.primaryTextView.setText(artist.getName());
            
            // Stays null when there is no primary image or its thumbnail name is empty. The loader
            // then shows the generic thumbnail set in the options.
            String thumbPath = null;
            Image img = artist.getPrimaryImage();
            if(img!=null) {
                String thumbnailFileName = img.getThumbnailFileName();
                if(thumbnailFileName!=null && thumbnailFileName.length()>0) {
                    thumbPath = "file://" + assetDecoder.getAssetUri(thumbnailFileName).getPath();
                }
            }
            imageLoader.displayImage(thumbPath, holder.thumbView, imageLoaderOptions);
            
            Genre genre = artist.getGenre();
            if(genre!=null) {
                holder.secondaryTextView.setText(genre.getName());
                holder.secondaryTextView.setTextColor(genre.getTintColorInt());
            }
            else {
                holder.secondaryTextView.setText("");
            }
            
            holder.favoriteButton.setTag(position);
            // Re-reads the favourite state on every binding, so a recycled button never keeps the
            // previous artist's state.
            holder.favoriteButton.setSelected(FavoritesList.hasArtist(artist));
        }
        
        return view;
    }
    
    /**
     * Set the artists to be displayed by this adapter
     * @param artists artists to display
     */
    public void setArtists(List<Artist> artists) {
        // Example: sort keys "beta", "alpha", "Bravo" give groups A [alpha] and B [beta, Bravo],
        // with artists kept in input order within a group.
        Map<String,List<Artist>> artistsBySection = new HashMap<String,List<Artist>>();
        sectionTitles = new ArrayList<String>();
        
        for(Artist a : artists) {
            String indexKey = a.getSortKey().substring(0, 1).toUpperCase(Locale.US);
            
            List<Artist> list = artistsBySection.get(indexKey);
            if(list==null) {
                list = new ArrayList<Artist>();
                artistsBySection.put(indexKey, list);
            }
            
            list.add(a);
        }
        
        // The keys come from a HashMap with no order, so sorting gives the section order.
        // String.compareTo compares character codes.
        sectionTitles.addAll(artistsBySection.keySet());
        Collections.sort(sectionTitles, new Comparator<String>() {
            @Override
            public int compare(String e1, String e2) {
                return e1.compareTo(e2);
            }
        });
        
        // Drops the cached section positions so getPositionForSection rebuilds them for the new
        // items.
        positionsForSections = null;
        items.clear();
        // With the example above, items becomes [A, alpha, B, beta, Bravo].
        for(String s : sectionTitles) {
            items.add(s);
            for(Artist a : artistsBySection.get(s)) {
                items.add(a);
            }
        }
        
        notifyDataSetChanged();
    }
    
    // SectionIndexer implementation:
    
    @Override
    public int getPositionForSection(int sectionIndex) {
        // Built once per data set by numbering headings in order. For [A, alpha, B, beta, Bravo]
        // this maps section 0 to position 0 and section 1 to position 2.
        if(positionsForSections==null) {
            positionsForSections = new SparseIntArray();
            
            int section = 0;
            int count=items.size();
            for(int i=0; i<count; i++) {
                Object obj = items.get(i);
                if(obj instanceof String) {
                    positionsForSections.put(section, i);
                    section++;
                }
            }
        }
        try {
            // SparseIntArray.get returns 0 for a key it does not hold, so a section number past
            // the last heading maps to the first row.
            return positionsForSections.get(sectionIndex);
        }
        catch (Exception e) {
            Log.d(ArtistListAdapter.class.toString(), "Could not map section to position");
            return 0;
        }
    }
    
    @Override
    public int getSectionForPosition(int position) {
        Log.d(ArtistListAdapter.class.toString(), "getSectionForPosition");
        return 0;
    }
    
    @Override
    public Object[] getSections() {
        // No sections before setArtists() has run, for example after the constructor was given
        // null.
        if(sectionTitles == null)
            return new String[0];
        // Titles come out in the same sorted order that getPositionForSection numbers them in.
        String[] ret = new String[sectionTitles.size()];
        for(int i=0; i<ret.length; i++) {
            ret[i] = String.valueOf(sectionTitles.get(i));
        }
        return ret;
    }
    
}
