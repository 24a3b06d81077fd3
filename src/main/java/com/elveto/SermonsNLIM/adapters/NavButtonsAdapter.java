/*
 * Shows one button per NavButtonEntry. getView stores a ViewHolder as the tag of both the row and
 * its button, and records the entry for the position in that holder. On a click, onActionButton
 * takes the holder from the clicked button's tag and passes its entry to the
 * NavButtonsActionProcessor given to the constructor.
 */
package com.elveto.SermonsNLIM.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager.NavButtonEntry;

import java.util.ArrayList;

public class NavButtonsAdapter extends BaseAdapter {

	
	public static class ViewHolder{
		public Button button;
		public NavButtonEntry navButtonEntry;
	}
	
	public interface NavButtonsActionProcessor{
		void onActionButton(NavButtonEntry navButtonEntry);
	}
	
	private ArrayList<NavButtonEntry> navButtonEntries;
	
	private Activity context;
	
	private NavButtonsActionProcessor navButtonsActionProcessor;	
	
	public NavButtonsAdapter (ArrayList<NavButtonEntry> navButtonEntries, Activity context, NavButtonsActionProcessor navButtonsActionProcessor){
		
		this.navButtonEntries = navButtonEntries;
		this.context = context;
		this.navButtonsActionProcessor = navButtonsActionProcessor;
	}
	
	@Override
	public int getCount() {
		// A null entry list counts as empty.
		return navButtonEntries != null ? navButtonEntries.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		// Returns null for a null list or a position at or past the end, and getView then leaves
		// the row unchanged.
		if(navButtonEntries != null && pos < navButtonEntries.size())
			return navButtonEntries.get(pos);
		else
			return null;
	}

	@Override
	public long getItemId(int pos) {
		// Positions serve as ids.
		return pos;
	}

	@Override
	public View getView(int pos, View v, ViewGroup vg) {
		ViewHolder vh = null;
		if(v == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.v3_navbutton_grid_item, null);
			vh = new ViewHolder();
			vh.button = (Button)v.findViewById(R.id.navbutton);			
			// The button's tag is the same holder, so the click handler can reach the entry from
			// the clicked view alone.
			vh.button.setTag(vh);
			v.setTag(vh);
		}
                        
        
        // Read for both new and recycled rows.
        vh = (ViewHolder)v.getTag();
        
        final NavButtonEntry navButtonEntry = (NavButtonEntry)getItem(pos);
               
        if(navButtonEntry != null){
        	// The entry is stored in the holder on every bind, so a recycled button reports its
        	// current entry when clicked.
        	vh.navButtonEntry = navButtonEntry;
        	vh.button.setText(navButtonEntry.title);	
			vh.button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					onActionButton(view);	
				}
			});
        }
		return v;
	}	
			 
	 /**
	  * Clicks from views whose tag is not a ViewHolder are ignored.
	  */
	 private void onActionButton(View view){
		 Object tag = view.getTag();
		 if(tag instanceof ViewHolder){
			 NavButtonEntry navButtonEntry = ((ViewHolder)tag).navButtonEntry;
			 navButtonsActionProcessor.onActionButton(navButtonEntry);
		 }
	 }	
}
