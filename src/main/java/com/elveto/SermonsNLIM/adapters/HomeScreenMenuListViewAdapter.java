package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.ItemBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows are ItemBean entries; getView and getItemId cast every element, so the list must hold only
 * ItemBean even though it is typed Object.
 */
public class HomeScreenMenuListViewAdapter extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected ArrayList<Object> itemList;
    /**
     * -1 means no adapter-wide colour. Since opaque white is also -1 as a colour int, white cannot
     * be set this way.
     */
    protected int colorText = -1;

    /**
     * Position of the highlighted row; -1 highlights none.
     */
    private int mCurrentSelection = -1;
    
    /**
     * Maps an item ID, narrowed to int, to the number shown as its subtitle; null hides all
     * subtitles.
     */
    private HashMap<Integer, Integer> subtitles = null;

    static public class ViewHolder{
    	public ImageView image;
        public TextView title;
        public TextView subtitle;
        public TextView textOnRightSide;
        public Object extData;
        public LinearLayout llCreditValues;
        public ImageView badge;
        public ColorStateList titleColors;
        public ColorStateList subtitleColors;
    }
    
    /**
     * The inflater is fetched once here and reused for every row.
     */
    public HomeScreenMenuListViewAdapter(Context context, ArrayList<Object> itemList){
        super();
        this.context = context;
        this.itemList = itemList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public HomeScreenMenuListViewAdapter(Context context, ArrayList<Object> itemList, int colorText, int currentSelection){
        this(context, itemList);
        this.colorText = colorText;
        mCurrentSelection = currentSelection;
    }

    /**
     * @param subtitles - provide here if you want to show subtitles for corresponding items
     */
    public HomeScreenMenuListViewAdapter(Context context, ArrayList<Object> itemList, int colorText, int currentSelection, HashMap<Integer, Integer> subtitles){
        this(context, itemList);
        this.colorText = colorText;
        mCurrentSelection = currentSelection;
        this.subtitles = subtitles;
    }


    /**
     * Does not notify the list; rows pick up the new selection only when they are next bound.
     */
    public void setCurrentSelection(int currentSelection) {
        mCurrentSelection = currentSelection;
    }

    /** Returns number of items in the list.
     * @return size of the list
     * */
    @Override
      public int getCount() {
          return itemList.size();
      }

    /** Returns the object at the specified position.
     * @param position index of the item
     * @return item at the given position
     * */
    @Override
      public Object getItem(int position) {

          return itemList.get(position);
      }

    /** Returns the id of the item at the specified position.
     * @param position of the item in the list
     * @return the id of the item
     * */
    @Override
      public long getItemId(int position) {

          return ((ItemBean)itemList.get(position)).getID();
      }

    /**
     * Linear scan that returns the first ItemBean with a matching ID, or null. Entries of other
     * types are skipped.
     */
    public Object getItemById(long id) {
        for (Object itemBean : itemList) {
            if(itemBean instanceof ItemBean && ((ItemBean) itemBean).getID() == id){
                return itemBean;
            }
        }

        return null;
    }

    /** Returns a view that displays the data at the specified position in a list.
     * @param position of the displayed view
     * @param rowView recycled view to populate. If null, a new view is inflated.
     * @return view with corresponding data
     * */
    @Override
      public View getView(int position, View rowView, final ViewGroup parent) {

        final View row;
        ViewHolder holder = null;
          if (rowView == null){
              holder = new ViewHolder();
              // Inflated against the parent without attaching, so the list's layout params apply
              // and the list adds the row itself.
              row = inflater.inflate(R.layout.v3_menulistview_item, parent, false);
              holder.image = (ImageView) row.findViewById(R.id.rowIcon);
              holder.title = (TextView) row.findViewById(R.id.mediumText);
              holder.subtitle = (TextView) row.findViewById(R.id.rightText);
              holder.titleColors = holder.title.getTextColors();
              holder.subtitleColors = holder.subtitle.getTextColors();
              row.setTag(holder);
          }else{
              row = rowView;
        	  holder = (ViewHolder)rowView.getTag();
          }

          ItemBean item    = (ItemBean) itemList.get(position);
          holder.image.setImageResource(item.getImage());
          holder.title.setText(item.getTitle());

          // A recycled row gets the layout's colours back before any colour is applied.
          holder.title.setTextColor(holder.titleColors);
          holder.subtitle.setTextColor(holder.subtitleColors);
          // The item's own colour is applied after the adapter colour, so it wins when it is not
          // -1.
          if (colorText != -1) {
            holder.title.setTextColor(colorText);
            holder.subtitle.setTextColor(colorText);
          }
          if (item.getColor() != -1) {
              holder.title.setTextColor(item.getColor());
              holder.subtitle.setTextColor(item.getColor());
          }

          // Both branches set the background, because a recycled row may still carry the
          // highlight.
          if(position == mCurrentSelection){
             row.setBackgroundResource(R.drawable.nav_row_selected);
          }else{
              GuiUtil.setBackground(row, null);
          }
          
          if(subtitles != null){
        	  // For example, item ID 5 looks up key 5, and a value of 12 shows "12". A value of 0
        	  // shows "0"; only a missing key hides the subtitle.
        	  Integer subtitleValue = subtitles.get((int)item.getID());
        	  String subtitle = subtitleValue != null ? subtitleValue + "" : "";
        	  if(!TextUtils.isEmpty(subtitle)){
        		  holder.subtitle.setText(subtitle);
        		  holder.subtitle.setVisibility(View.VISIBLE);
        	  }else{
        		  holder.subtitle.setVisibility(View.GONE);
        	  }
          }else{
        	  holder.subtitle.setVisibility(View.GONE);
          }
          
    return row;

      }

}
