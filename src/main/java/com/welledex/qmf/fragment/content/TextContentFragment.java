/*
 * Shows a content item's HTML body in one text view, parsed by the app activity, or blanks the
 * view when there is no body.
 */
package com.welledex.qmf.fragment.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welledex.qmf.R;
import com.welledex.qmf.model.ContentItem;

public class TextContentFragment extends ContentFragment
{
	private TextView textView;
    
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View view = inflater.inflate(R.layout.frag_text_content, container, false);
		
		textView = view.findViewById(R.id.text_view);
		
		return view;
	}
    
	@Override
	protected void updateDisplay(ContentItem contentItem)
	{
		String html = contentItem.getBodyHtml();
		// A null or empty body still sets empty text, so redisplay after a data set update or item
		// change does not leave the previous item's text showing.
		if((html != null)&&(html.length() > 0))
			textView.setText(getAppActivity().parseHtml(html));
		else
			textView.setText("");
	}
}
