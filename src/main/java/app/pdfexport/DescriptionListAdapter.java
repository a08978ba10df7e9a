/*
 * Feeds a list view with rows that each show a title, a description and a call-to-action text,
 * taken from three parallel lists at the same index; the constructor copies the lists and getView
 * fills one row per position.
 */
package app.pdfexport;

import com.evvonix.scanwritr.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;


public class DescriptionListAdapter  extends ArrayAdapter{
	
	public Context context;
	public ArrayList titles = new ArrayList();
	public ArrayList descriptions = new ArrayList();
	public ArrayList urls = new ArrayList();
	
	/**
	 * Copies as many entries as titles holds, so descriptions and urls need at least that many;
	 * the row count the base adapter reports comes from the caller's titles list given to super,
	 * while row text comes from these copies.
	 */
	public DescriptionListAdapter (Context context, ArrayList titles, ArrayList descriptions, ArrayList urls){
		super(context,R.layout.arraylist_with_description, titles);
		this.context = context;
		for(int i=0; i<titles.size(); i++){
			this.titles.add(titles.get(i));
			this.descriptions.add(descriptions.get(i));
			this.urls.add(urls.get(i));
		}
	}

	@Override 
	public View getView(final int position, View view, ViewGroup parent){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(R.layout.arraylist_with_description, parent, false);
		TextView title = (TextView)rowView.findViewById(R.id.aL_title);
		TextView description = (TextView)rowView.findViewById(R.id.aL_description);
		TextView url = (TextView)rowView.findViewById(R.id.aL_call_to_action);
		
		title.setText((String) titles.get(position));
		description.setText((String)descriptions.get(position));
		url.setText((String)urls.get(position));
		
		return rowView;
	}
}
