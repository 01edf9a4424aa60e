/*
 * Lists search results, each with its title, a thumbnail and a subtitle excerpt that highlights
 * the text matched by the current regular expression. setSearchResults fills a private list of
 * SearchResult objects, or one plain message string when a search with a pattern finds nothing;
 * that message row is disabled. For each result row getView cancels any earlier SubtitleTask on
 * the recycled row and starts a new one. The task builds the excerpt in the background and writes
 * it into that row's ViewHolder.
 */
package com.welledex.qmf.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.R;
import com.welledex.qmf.model.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchResultAdapter extends BaseAdapter {
	
	/**
	 * Excerpt limits: at most two words before the match and 40 characters after it.
	 */
	private static final int PREFIX_MAX_WORDS = 2;
	private static final int SUFFIX_MAX_CHARS = 40;
	private static final int TEXT_HIGHLIGHT_COLOUR = 0xFFF9466D;
	private static final String NO_RESULTS_STRING = "Sorry, no results were found";
	
	/**
	 * Holds SearchResult entries, or the single NO_RESULTS_STRING message when a search with a
	 * pattern returns none.
	 */
	private List<Object> items;
	private AssetDecoder assetDecoder;
	/**
	 * Read by SubtitleTask on its background thread; the pattern's group 1 is the part that gets
	 * highlighted.
	 */
	private Pattern pattern;
	private LayoutInflater inflater;
	
	public SearchResultAdapter(Context ctx, List<SearchResult> results) {
		assetDecoder = new AssetDecoder(ctx);
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<Object>();
		if (results != null)
			setSearchResults(results);
	}

	@Override
	public boolean isEnabled(int position) {
		Object item = getItem(position);
		return !(item instanceof String);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_row_search, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.primaryTextView = convertView.findViewById(R.id.primary_text);
			viewHolder.secondaryTextView = convertView.findViewById(R.id.secondary_text);
			viewHolder.thumbView = convertView.findViewById(R.id.primary_thumb);
			convertView.setTag(viewHolder);
		}
		else viewHolder = (ViewHolder)convertView.getTag();
		
		Object item = getItem(position);
		
		if (item instanceof SearchResult) {
			SearchResult result = (SearchResult)item;
			viewHolder.primaryTextView.setText(getItem(position).toString());
			viewHolder.secondaryTextView.setText("");
			
			// A recycled row may still have a task running for its earlier item; cancelling it
			// keeps a late subtitle from replacing this one.
			if (viewHolder.subtitleTask != null) {
				viewHolder.subtitleTask.cancel(true);
				viewHolder.subtitleTask = null;
			}
			viewHolder.subtitleTask = new SubtitleTask(viewHolder);
			viewHolder.subtitleTask.execute(result.getSearchableText());
			
			// An asset file name takes precedence; otherwise the icon file name is parsed as a
			// decimal integer and used as a drawable resource id.
			if (result.getIconAssetFileName() != null) {
				Bitmap bitmap = assetDecoder.loadImageAssetBitmapWithDensity(result.getIconAssetFileName(), DisplayMetrics.DENSITY_XHIGH);
				viewHolder.thumbView.setImageBitmap(bitmap);
			}
			else if (result.getIconFileName() != null) {
				viewHolder.thumbView.setImageResource(Integer.parseInt(result.getIconFileName()));
			}
			else viewHolder.thumbView.setImageBitmap(null);
		}
		else if (item instanceof String) {
			String message = (String)item;
			viewHolder.primaryTextView.setText(message);
			viewHolder.secondaryTextView.setText(null);
			viewHolder.thumbView.setImageBitmap(null);
		}
		
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).hashCode();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public void setSearchResults(List<SearchResult> newResults, Pattern pattern) {
		// The pattern is stored before the list is rebuilt so the no-results check and the
		// subtitle tasks started on refresh use it.
		this.pattern = pattern;
		setSearchResults(newResults);
	}
	
	public void setSearchResults(List<SearchResult> newResults) {
		items.clear();
		
		for (SearchResult result : newResults)
			items.add(result);
		
		// An empty list with no pattern yet, as in the constructor, stays empty instead of showing
		// the message.
		if (items.size() == 0 && pattern != null)
			items.add(NO_RESULTS_STRING);
		
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return items.size();
	}


	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	static class ViewHolder {
		TextView primaryTextView;
		TextView secondaryTextView;
		ImageView thumbView;
		SubtitleTask subtitleTask;
	}
	
	private class SubtitleTask extends AsyncTask<String, Void, Spannable> {

		private ViewHolder holder;
		
		public SubtitleTask(ViewHolder holder) {
			this.holder = holder;
		}
		
		@Override
		protected void onPreExecute() {
			//Do nothing
		}

		@Override
		protected Spannable doInBackground(String... params) {
			if (params.length != 0 && !isCancelled())
				return generateSubtitle(params[0]);
			else return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... params) {
			//Do nothing
		}

		@Override
		protected void onPostExecute(Spannable result) {
			// Only a task that was not cancelled writes its subtitle and clears its own reference
			// from the holder.
			if (!isCancelled()) {
				holder.secondaryTextView.setText(result);
				holder.subtitleTask = null;
			}
		}
		
		private Spannable generateSubtitle(String text) {
			if (pattern == null || text == null || text.length() == 0)
				return null;
			
			SpannableStringBuilder result = null;
			Matcher matcher = pattern.matcher(text);
			// Each match overwrites result, so the excerpt comes from the last match in the text.
			while (matcher.find()) {
				String match;
				try {
					// group(1) throws if the pattern has no capturing group; that is logged and
					// the search ends with what was built so far.
					match = matcher.group(1);
					if (match == null)
						return result;  //Not sure how this would happen.
				}
				catch (Exception ex) {
					Log.e(SearchResultAdapter.class.toString(), "Could not find match: " + ex.getMessage());
					return result;
				}
				
				int start = matcher.start(1);
				int end = matcher.end(1);
				String prefix = text.substring(0, start);
				String suffix = text.substring(end);

				// For example, text "the quick brown fox" with match "fox" gives prefix "the quick
				// brown ", which splits into three words; the last two make "quick brown ".
				String[] prefixWords = prefix.split(" ");
				List<String> actualPrefixWords = new ArrayList<String>();
				for (int i = 0; i < prefixWords.length; i++)
					actualPrefixWords.add(prefixWords[i]);
				
				prefix = "";
				if (actualPrefixWords.size() > 0) {
					int numPrefixWords = Math.min(PREFIX_MAX_WORDS, actualPrefixWords.size());
					
					// The upper bound reduces to the list size, so this copies the last
					// numPrefixWords words, each followed by a space.
					for (int i = actualPrefixWords.size()-numPrefixWords; i < actualPrefixWords.size()-numPrefixWords+numPrefixWords; i++) {
						prefix += actualPrefixWords.get(i);
						prefix += " ";
					}
				}
				if (suffix.length() > SUFFIX_MAX_CHARS)
					suffix = suffix.substring(0, SUFFIX_MAX_CHARS);
				
				result = new SpannableStringBuilder(prefix);
				result.append(match);
				try {
					// The span covers only the match, which is the last match.length() characters
					// after the append.
					result.setSpan(new ForegroundColorSpan(TEXT_HIGHLIGHT_COLOUR), result.length()-match.length(), result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				catch (Exception ex) {
					Log.e(SearchResultAdapter.class.toString(), "Error generating the subitle highlight: " + ex.getMessage());
				}
				result.append(suffix);
			}
			
			return result;
		}
	}
}
