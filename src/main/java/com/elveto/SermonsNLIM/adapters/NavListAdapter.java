/*
 * Feeds a navigation menu list with rows built from StateItemBean entries, hiding each entry whose
 * state is zero. The constructor and notifyDataSetChanged both rebuild filteredItemList from the
 * inherited itemList. The position-based methods (getCount, getItem, getItemId, getView) read only
 * that filtered list, so a position means a visible row, not an index into itemList.
 * updateContents swaps in a new itemList and stores a key that checkKeyIfNew compares against. The
 * selection is held as a nav item id string, and the static createViewHolderForView and bindView
 * do the per-row lookup and binding.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.ItemBean;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;

import java.util.ArrayList;

public class NavListAdapter extends HomeScreenMenuListViewAdapter {
	//items to display in list
	private ArrayList<Object> filteredItemList = new ArrayList<Object>();
	/**
	 * Id of the selected nav item, empty until set. getView highlights a row when this string
	 * starts with the row's nav item id, so a selection "abc" also highlights a row "ab". An empty
	 * selection only matches rows whose own id is empty.
	 */
	private String mCurrentSelectionNavItemId = "";
    private LayoutInflater layoutInflater;
    /**
     * Key from the last updateContents call; null until that call.
     */
    private String key;

	public NavListAdapter(Context context, ArrayList<Object> items, int colorText,  int noOfDigitBadge){
		super(context, items, colorText,noOfDigitBadge);
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		buildItemList();
	}

    /**
     * True when no key is stored yet or the argument differs from the stored one, which includes a
     * null argument once a key is stored. Only an equal key gives false.
     */
    public boolean checkKeyIfNew(String key) {
        if (this.key == null || !(this.key.equals(key)))
            return true;
        else
            return false;
    }

	/**
	 * Keeps items with a nonzero state, so negative states stay in the list. Every element of
	 * itemList must be a StateItemBean: the double cast through raw ArrayList is unchecked, so a
	 * wrong element only fails with ClassCastException inside this loop.
	 */
	private void buildItemList() {
		filteredItemList.clear();
		
		for (StateItemBean stateItem : (ArrayList<StateItemBean>) (ArrayList) itemList) {
			if(stateItem.getState() != 0){
				filteredItemList.add(stateItem);
			}
		}
	}
	
	/**
	 * Resolves the row through getItem. An out-of-range position gives null there, which clears
	 * the selection to an empty string.
	 */
	public void setCurrentSelection(int position) {
		StateItemBean stateItemBean = (StateItemBean) this.getItem(position);
		if(stateItemBean == null){
			mCurrentSelectionNavItemId = "";
		}else{
			mCurrentSelectionNavItemId = stateItemBean.getNavItemId();
		}
	}

	public void setCurrentSelection(String selection){
		mCurrentSelectionNavItemId = selection;
	}

	public int getCount() {
		return filteredItemList.size();
	}
	
	public Object getItem(int position) {
		Object object = null;
		if (position >= 0 && position < filteredItemList.size()) {
			object = filteredItemList.get(position);
		}
		return object;
	}

	public long getItemId(int position) {
		long id = 0L;
		if (position >= 0 && position < filteredItemList.size()) {
			// Rows are assumed to be ItemBean here; an out-of-range position yields id 0.
			ItemBean itemBean = (ItemBean) filteredItemList.get(position);
			id = itemBean.getID();
		}
		return id;
	}
	
	/**
	 * Linear scan returning the first row with a matching id, or null when none matches.
	 */
	public Object getItemById(long id) {
		Object object = null;

		for (Object object2 : filteredItemList) {
			if (object2 instanceof ItemBean) {
				ItemBean itemBean = (ItemBean) object2;
				if (itemBean.getID() == id) {
					object = object2;
					break;
				}
			}
		}

		return object;
	}
	
	/**
	 * Returns the index of the first row whose nav item id is a prefix of id. For example, id
	 * "abc" against rows "x", "ab" returns 1. If no row matches, the result is also 0, the same
	 * value as a match on the first row. A null id throws NullPointerException on startsWith.
	 */
	public int getItemPositionById(String id){
		int index = 0;
		for (Object object : filteredItemList) {
			if(object instanceof StateItemBean){
				StateItemBean stateItemBean = (StateItemBean) object;
				if(id.startsWith(stateItemBean.getNavItemId())){
					return index;
				}
			}
			// Counts every element, not only StateItemBean ones, so the index stays aligned with
			// getItem positions.
			index++;
		}
		
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View rowView = convertView;
        if (rowView == null) {
            // Row layout comes from the inherited inflater. The constructor's layoutInflater is
            // passed to bindView for the credit frames instead.
            rowView = inflater.inflate(R.layout.v3_menulistview_item, parent, false);
            holder = createViewHolderForView(rowView);
        }
        else {
            holder = (ViewHolder) rowView.getTag();
        }

        // There is no bounds check here, so position must be below getCount.
        StateItemBean item = (StateItemBean) filteredItemList.get(position);

        // if current selection represents this item, add selection bg to the row view
		bindView(
                holder, rowView, item,
                context, colorText, layoutInflater,
                mCurrentSelectionNavItemId.startsWith(item.getNavItemId())
        );

		return rowView;
	}

	@Override
	public void notifyDataSetChanged() {
		// The list is rebuilt before super notifies observers, so the list view's follow-up
		// getCount and getView calls see the new filtered rows.
		buildItemList();
		super.notifyDataSetChanged();
	}

    /**
     * newList must hold only StateItemBean entries, because the notify call runs buildItemList
     * over it.
     */
    public void updateContents(ArrayList<Object> newList, String key) {
        this.itemList = newList;
        this.key = key;
        this.notifyDataSetChanged();
    }

	/**
	 * Static so other adapters can reuse it. The holder is stored as the view tag, which getView
	 * reads back when a row is recycled.
	 */
	public static ViewHolder createViewHolderForView(View rowView) {
		ViewHolder holder = new ViewHolder();
		holder.image = (ImageView) rowView.findViewById(R.id.rowIcon);
		holder.title = (TextView) rowView.findViewById(R.id.mediumText);
		holder.subtitle = (TextView) rowView.findViewById(R.id.subtitleText);
		holder.textOnRightSide = (TextView) rowView.findViewById(R.id.rightText);
		holder.badge = (ImageView) rowView.findViewById(R.id.badgeIcon);
		holder.llCreditValues = (LinearLayout) rowView.findViewById(R.id.creditsValues);
		rowView.setTag(holder);
		return holder;
	}

	/**
	 * A colorText or item color of -1 means "no override". The item color is applied last, so it
	 * wins. With both at -1, the layout's own colors stay as they are.
	 */
	public static void bindView(ViewHolder holder, View rowView, StateItemBean item,
			Context context, int colorText, LayoutInflater inflater, boolean isSelected) {
		holder.image.setImageResource(item.getImage());
		holder.title.setText(item.getTitle());
		if (colorText != -1) {
			holder.title.setTextColor(colorText);
			holder.textOnRightSide.setTextColor(colorText);
			holder.subtitle.setTextColor(colorText);
		}
		// item specific color overrides the list color
		if (item.getColor() != -1) {
			holder.title.setTextColor(item.getColor());
			holder.textOnRightSide.setTextColor(item.getColor());
			holder.subtitle.setTextColor(item.getColor());
		}
		// Rows are recycled, so the unselected case must clear the background explicitly or a
		// stale highlight would remain.
		if (isSelected) {
			rowView.setBackgroundResource(R.drawable.nav_row_selected);
		} else {
			GuiUtil.setBackground(rowView, null);
		}
		int state = item.getState();
		boolean hasExtra = item.hasExtra();
		boolean isNew = item.isNew();
		// A state of 3 with an extra shows "3+". Negative states pass the filter in buildItemList
		// but hide the right-side text here.
		if (state > 0) {
			holder.textOnRightSide.setText(String.valueOf(state) + (hasExtra ? "+" : ""));
			holder.textOnRightSide.setVisibility(View.VISIBLE);
		} else {
			holder.textOnRightSide.setVisibility(View.GONE);
		}
		String subtitle = item.getSubtitle();
		if (TextUtils.isEmpty(subtitle)) {
			holder.subtitle.setVisibility(View.GONE);
		} else {
			holder.subtitle.setText(subtitle);
			holder.subtitle.setVisibility(View.VISIBLE);
		}
		holder.badge.setVisibility(isNew ? View.VISIBLE : View.GONE);
		ArrayList<StateItemBean.SubItemHolder> subItemHolders = item.getSubItemHolders();
		// The credit container is optional in the row layout.
		if (holder.llCreditValues != null) {
			if (subItemHolders != null) {
				// Frames from the row's previous use are removed before new ones are added.
				holder.llCreditValues.removeAllViews();
				for (StateItemBean.SubItemHolder subItemHolder : subItemHolders) {
					// Only positive values get a frame. Type "choir" uses the choir strings and
					// every other type uses the sermon strings. A value of exactly 1 picks the
					// singular title.
					if (subItemHolder.value > 0L) {
						View creditFrame = inflater.inflate(R.layout.v3_credit_frame, null);
						((ImageView) creditFrame.findViewById(R.id.image)).setBackgroundColor(subItemHolder.colorValue);
						((TextView) creditFrame.findViewById(R.id.value)).setText(String.valueOf(subItemHolder.value));
						TextView nameText = (TextView) creditFrame.findViewById(R.id.name);
						if (subItemHolder.type.equals("choir")) {
							nameText.setText(context.getString(subItemHolder.value == 1L ? R.string.credits_choirs_single_title
									: R.string.credits_choirs_title));
						} else {
							nameText.setText(context.getString(subItemHolder.value == 1L ? R.string.credits_sermons_single_title
									: R.string.credits_sermons_title));
						}
						holder.llCreditValues.addView(creditFrame);
					}
				}
				// The container is shown whenever the list is non-null, even if every value was
				// zero and no frame was added.
				holder.llCreditValues.setVisibility(View.VISIBLE);
			} else {
				holder.llCreditValues.setVisibility(View.GONE);
			}
		}
	}

}
