/*
 * Builds and maintains the app's side navigation drawer: a list of nav entries from the theme
 * manager plus a separate panel of locked rows above it. On creation the list adapter is seeded
 * with a fixed set of root pages, and refreshContents then rebuilds both the list and the locked
 * panel from the theme's nav bars. Each rebuild runs every nav item through updateVisibility,
 * which hides or shows it and sets counts from the music, series, sermon, notice, message and film
 * queries. Clicks first go to the static onActionButton for link actions and otherwise go to the
 * host's click listener. mapBeans ties nav item ids to the beans currently shown.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.HomeScreenMenuListViewAdapter;
import com.elveto.SermonsNLIM.adapters.NavButtonsAdapter;
import com.elveto.SermonsNLIM.adapters.NavListAdapter;
import com.elveto.SermonsNLIM.fragments.base.LayoutBaseViewFragment;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.SermonsNLIM.widgets.BrowserDialog;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.MediaKinds;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.InboxManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.ItemBean;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.FragmentsStateListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Navigation drawer fragment; also receives nav button actions through NavButtonsActionProcessor.
 */
public class NavListViewFragment extends LayoutBaseViewFragment implements NavButtonsAdapter.NavButtonsActionProcessor {
	private static final String TAG = "NavListViewFragment";
	
    private ListView listView;
    private LayoutInflater layoutInflater;
    private int colorText;
    /**
     * The three listeners are supplied by setListeners and not by the fragment itself, so they are
     * null until that call; every use except the item click handler checks for null first.
     */
    private ListViewCreatedListener listener;
    private FragmentsStateListener fragmentsStateListener;
    private OnInventoryItemViewClickListener clickListener;
    private NavListAdapter adapter;
    private LinearLayout llLockedItemsPanel;
    
    /**
     * Nav item id to bean for every top-level and child bean built by the latest refresh;
     * refreshContents clears it first, so lookups only see the current theme's items.
     */
    private HashMap<String, StateItemBean> mapBeans = new HashMap<String, StateItemBean>();

    /**
     * Selectors for changeRootBeanStateCredits, picking which credit sub-item to attach to a bean.
     */
    public static final int ID_CREDITS_SERMONS = 4096;
    public static final int ID_CREDITS_CHOIRS = 4097;
	
	public ListView getListView() {
		return listView;
	}

	/**
	 * Must be called before the fragment is attached and before onActivityCreated, or the attach
	 * notification and the list-created callback are not delivered.
	 */
	public void setListeners(ListViewCreatedListener listener, OnInventoryItemViewClickListener clickListener, FragmentsStateListener fragmentsStateListener) {
		this.listener = listener; 
		this.clickListener = clickListener;
		this.fragmentsStateListener = fragmentsStateListener;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View contents = inflater.inflate(R.layout.v3_nav_panel, container, false);
        // The drawer list and the locked panel are taken from the inflated layout here; later
        // methods depend on both being non-null.
        listView = (ListView) contents.findViewById(R.id.left_drawer);
        llLockedItemsPanel = (LinearLayout) contents.findViewById(R.id.locked_items);
        
        return contents;
	}

  	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	  	    
        // The inflater and the text colour are kept in fields because refreshContents and
        // updateActiveItemSelection reuse them when inflating and binding locked rows.
        layoutInflater = LayoutInflater.from(getActivity());
        colorText = getResources().getColor(R.color.activity_homepage_list_text_color_menu);
        
        // The adapter starts from the fixed root pages; refreshContents below replaces them with
        // the theme's nav bar when that bar yields any visible item.
        ArrayList<Object> arrayItems = prepareArrayList();
        
        resetStatesToDefaultValues();
        
        adapter = new NavListAdapter(getActivity(), arrayItems, colorText, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A StateItemBean with a link action is handled entirely by onActionButton; only
				// when that returns false is the position passed on as an ordinary menu selection.
				final ItemBean clickedItem = (ItemBean) adapter.getItem(position);
				if(clickedItem instanceof StateItemBean) {
					if(onActionButton(getActivity(), (StateItemBean) clickedItem, true) == true) {
						return;
					}						
				}
				
				clickListener.onLeftMenuItemClicked(position, false);
		        updateActiveItemSelection();
			}
		});
        
		// The refresh runs before the listener is told the list exists, so the callback sees
		// populated contents.
		refreshContents();
		
	    if (listener != null) {
            listener.onListViewCreatedListener();
        }
}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Rebuilding on every resume picks up counts and theme changes made while the fragment was
		// paused.
		refreshContents();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Any in-app browser dialog opened from a nav action is closed when the fragment pauses.
		BrowserDialog.close();
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        if(fragmentsStateListener != null) {
        	fragmentsStateListener.onFragmentAttached(this);		
        }
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
        if(fragmentsStateListener != null) {
        	fragmentsStateListener.onFragmentDetached(this);		
        }
	}

	@Override
	protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter intentFilter) {
		IntentFilter filter = (intentFilter != null ? intentFilter : new IntentFilter());
		filter.addAction(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);		
		filter.addAction(AppThemeManager.AppThemeMessages.MESSAGE_APPTHEME_INIT.second);
		filter.addAction(AppThemeManager.AppThemeMessages.MESSAGE_APPTHEME_REFRESH.second);
		filter.addAction(InboxManager.InboxMessages.MESSAGE_READ_INBOX_REFRESH.second);
		filter.addAction(InboxManager.InboxMessages.MESSAGE_TAB_BADGE_CHANGED.second);
		filter.addAction(InboxManager.InboxMessages.MESSAGE_DELETE_INBOX_REFRESH.second);
		filter.addAction(AddContentManager.AddContentMessages.MESSAGE_SUMMARY_READ_DISTINCT.second);
		filter.addAction(AddContentManager.AddContentMessages.MESSAGE_SUMMARY_READ_TOTAL.second);
		filter.addAction(AddContentManager.AddContentMessages.MESSAGE_REDEEM_SUCCESS.second);
	
		return filter;
	}	
	
	@Override
	protected void notifyDataSetChanged() {
	    // Broadcasts can arrive while the fragment is not added, when getActivity and the views
	    // are not usable, so the refresh is skipped then.
	    if(isAdded()) {
	    	refreshContents();
	    }
	}

	
	@Override
	protected void notifyOnDownloadUpdate() {
	}
	
	@Override
	protected boolean notifyOnDownloadUpdate(final Itemable newDownloadItem){
		return false;
	}
		
	@Override
	public InventoryItemsBaseAdapter getAdapter() {
		return null;
	}

	@Override
	public Itemable getParentItem() {
		return null;
	}

	@Override
	protected String getTagString() {
		return TAG;
	}

	/**
	 * Builds the initial, static list of root pages. Each entry is keyed in mapBeans by its page
	 * type as a string, for example type 11 under "11".
	 */
	public ArrayList<Object> prepareArrayList() {
		ArrayList<Object> arrayItems = new ArrayList<Object>();
		// root pages, keyed by nav page type id
		AddObjectToList(R.drawable.nav_icon_aboutus_off, getString(R.string.what_this_tab), 16L, arrayItems);
		AddObjectToList(R.drawable.nav_icon_notices_off, getString(R.string.notices_tab), 17L, arrayItems);
		AddObjectToList(R.drawable.nav_icon_notices_off, getString(R.string.messages_tab), 10L, arrayItems);
		AddObjectToList(R.drawable.nav_icon_fromthe_off, getString(R.string.from_the_pastor_tab), 9L, arrayItems);
		AddObjectToList(R.drawable.nav_icon_sermons_off, getString(R.string.sermons_tab), 11L, arrayItems);
		AddObjectToList(R.drawable.nav_icon_series_off, getString(R.string.series_tab), 12L, arrayItems);
		AddObjectToList(R.drawable.nav_icon_music_off, getString(R.string.music_tab), 13L, arrayItems);
		AddObjectToList(R.drawable.nav_icon_bonus_off, getString(R.string.add_content_tab), 15L, arrayItems);
		AddObjectToList(R.drawable.nav_icon_aboutus_off, getString(R.string.about_us_tab), 14L, arrayItems);
		AddObjectToList(R.drawable.nav_icon_livestream_off, getString(R.string.live_stream_tab), 19L, arrayItems);
		AddObjectToList(R.drawable.nav_icon_aboutus_off, getString(R.string.calendar_tab), 18L, arrayItems);
		
		return arrayItems;
	}
	
	
	/**
	 * Creates one bean from an icon, a title and a page type, records it in mapBeans and appends
	 * it to the given list.
	 */
	public void AddObjectToList(int imageId, String title, long pageType, ArrayList<Object> arrayItems) {
		final StateItemBean item = new StateItemBean();
		item.setImage(imageId);
		item.setTitle(title);
		item.setID(pageType);
		
		mapBeans.put(String.valueOf(pageType), item);

		arrayItems.add(item);
	}
	
	/**
	 * Sets the extra and new flags on the bean for a theme nav type. The type id is resolved to a
	 * nav item and then to its bean, so nothing changes if the theme has no such type or the item
	 * was not built in this refresh.
	 */
	private void changeRootBeanState(int navTypeId, boolean hasExtra, boolean isNew) {
		final AppThemeManager.NavItem nav = AppThemeManager.getInstance().findNavItemByTypeId(navTypeId);
		if(nav == null) {return;}
		
        final StateItemBean bean = mapBeans.get(nav.navItemId);
        if(bean == null) {return;}
        
        bean.setHasExtra(hasExtra);
        bean.setIsNew(isNew);
	}
	
	/**
	 * Attaches a credit sub-item (label, colour and current credit value from AddContentManager)
	 * to the bean of the given nav type. An unknown creditsContext leaves the bean unchanged.
	 */
	private void changeRootBeanStateCredits(int navTypeId, int creditsContext) {
		final AppThemeManager.NavItem nav = AppThemeManager.getInstance().findNavItemByTypeId(navTypeId);
		if(nav == null) {return;}
		
        final StateItemBean bean = mapBeans.get(nav.navItemId);
        if(bean == null) {return;}

        StateItemBean.SubItemHolder subitem = null;
        switch(creditsContext) {
        case ID_CREDITS_SERMONS:
        	subitem = new StateItemBean.SubItemHolder("sermon", getResources().getColor(R.color.credits_sermon_color), AddContentManager.getInstance().getSermonsCreditValue());
        	break;
        case ID_CREDITS_CHOIRS: 
        	subitem = new StateItemBean.SubItemHolder("choir", getResources().getColor(R.color.credits_choir_color), AddContentManager.getInstance().getChoirCreditValue());
        	break;
        }
        
        if(subitem != null) {
        	bean.updateSubItemHolder(subitem);        	
        }
	}
	
	/**
	 * Rebuilds both drawer areas. It first gathers the content counts, then rebuilds the locked
	 * panel and the normal list from the theme, then applies credit and inbox state, and finally
	 * updates the adapter and the active selection. A null query result counts as zero.
	 */
	private void refreshContents() {
    	final FragmentActivity parentActivity = getActivity();
    	
    	int musicListSize = 0;
    	// Album type 3 is counted as music, type 1 as series, and tracks of album type 2 as
    	// sermons, matching the count arguments passed to updateVisibility.
    	final ArrayList<Itemable> musicList =  queryManager.getListOfAlbumsDisplayByTypeOrderbySequence(3);
    	if(musicList != null) {
        	musicListSize = musicList.size();
        }

    	int seriesListSize = 0;
    	final ArrayList<Itemable> seriesList =  queryManager.getListOfAlbumsDisplayByTypeOrderbySequence(1);
    	if(seriesList != null) {
    		seriesListSize = seriesList.size();
        }

    	int sermonsSize = 0;
    	final ArrayList<Itemable> sermonsList =  queryManager.getListOfTracksDisplayByAlbumTypeOrderbySequenceAndTrackNumber(2);

    	if(sermonsList != null) {
    		sermonsSize = sermonsList.size();
        }

		int musicContentNo = musicListSize;
		int seriesContentNo =  seriesListSize;
		int sermonContentNo =  sermonsSize;
		
		// number of church documents, shown as notices
		int messagesSize;
		final ArrayList<AppThemeManager.ChurchDocumentEntry> churchDocs =  AppThemeManager.getInstance().getDocumentEntries();
		if(churchDocs != null) {
			messagesSize = churchDocs.size();
        }else
        {
			messagesSize = 0;
        }

		// The message list is fetched once and its size is passed to updateVisibility as
		// messagesCount; the church document count above goes in as noticesCount.
		final ArrayList<Itemable> lm = queryManager.getListOfMessageOrderbySequence(-1, -1);
    	
		int movieysContentNo = 0;
    	final ArrayList<Itemable> wl =  queryManager.getListOfMediaItemsByKindOrderByReleaseDate(MediaKinds.MEDIA_KINDID_FILM);
    	if(wl != null) {
    		movieysContentNo += wl.size();
        }

    	
    	// Beans from an earlier refresh are dropped so that items removed from the theme are no
    	// longer found by getMappedBean.
    	mapBeans.clear();
    	// Locked items are inflated directly into the panel instead of going through the adapter.
    	// The panel is emptied first, so repeated refreshes do not stack rows.
    	final ArrayList<AppThemeManager.NavItem> lockedNavBar = AppThemeManager.getInstance().getLockedNavBar();
    	if(lockedNavBar != null) {
    		// locked
    		llLockedItemsPanel.removeAllViews();
    		for(AppThemeManager.NavItem item : lockedNavBar) {
    			final StateItemBean bean = populateNewStateItemBean(item);
    			// updateVisibility sets the bean's state; state 0 means the theme or the content
    			// counts hide the item.
    			updateVisibility(bean, musicContentNo, seriesContentNo, sermonContentNo, messagesSize, lm != null ? lm.size() : 0, movieysContentNo);
    	    	
    	    	// skip hidden items
    	    	if(bean.getState() == 0) {
    	    		continue;
    	    	}

    			// create
    			final View row = layoutInflater.inflate(R.layout.v3_menulistview_item, null);
    			if(row == null) {
        			continue;
    			}

    			// The holder carries the bean in extData, which updateActiveItemSelection later
    			// reads back from each row to rebind it.
    			final HomeScreenMenuListViewAdapter.ViewHolder holder = NavListAdapter.createViewHolderForView(row);
    			if(holder == null) {
        			continue;
    			}
    			
    			// bind
    			holder.extData = bean;
    	    	// A row is highlighted when the active nav id begins with this bean's nav id, so a
    	    	// prefix match counts, not only an exact match.
    	    	NavListAdapter.bindView(holder, row, bean, parentActivity, colorText, layoutInflater, clickListener != null && clickListener.getActiveStateItemBeanNavId().startsWith(bean.getNavItemId()));				
    	    	
    	    	// on click
    			row.setClickable(true);
    			row.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(final View view) {
    					// Link actions take precedence, as in the list's click handler; otherwise
    					// the bean is selected through the click listener and the highlight is
    					// refreshed.
    					if(onActionButton(getActivity(), bean, true) == true) {
    						return;
    					}
    					if (clickListener != null) {
    						clickListener.selectNavigationItem(bean, false, false, true);
    		    			updateActiveItemSelection();
    					}
    				}
    			});
    			
    			// put in panel
    	    	llLockedItemsPanel.addView(row);
    	    	
    	    	// add delimiter
				final View delim = layoutInflater.inflate(R.layout.v3_delimiter, null);
				if(delim != null) {
					llLockedItemsPanel.addView(delim);
				}
    		}
        }
    	
    	// query
    	final ArrayList<Object> arrayItems = new ArrayList<Object>();
    	final ArrayList<AppThemeManager.NavItem> navBar = AppThemeManager.getInstance().getNormalNavBar();
    	final StringBuilder titlesLog = new StringBuilder();
    	if(navBar != null) {
        	for(AppThemeManager.NavItem item : navBar) {
        		final StateItemBean bean = populateNewStateItemBean(item);
        		// The returned string is the item's title plus its counts, including those of its
        		// children; the strings of visible items are joined and passed to the adapter with
        		// the new contents.
        		final String titlesLogLocal = updateVisibility(bean, musicContentNo, seriesContentNo, sermonContentNo, messagesSize, lm != null ? lm.size() : 0, movieysContentNo);
        		
        		if(bean.getState() == 0) {
        			continue;
        		}
        		
        		arrayItems.add(bean);
        		titlesLog.append(titlesLogLocal);
        	}
    	}
    	
    	// credits on the add content page (type 15)
    	changeRootBeanStateCredits(15, ID_CREDITS_SERMONS);
    	changeRootBeanStateCredits(15, ID_CREDITS_CHOIRS);

    	// inbox state on the messages page (type 10)
    	changeRootBeanState(10, !InboxManager.getInstance().containsLastPage(), InboxManager.getInstance().showNewBadge());

    	final NavListAdapter adapter = (NavListAdapter) listView.getAdapter();
        // When no normal item is visible the previous adapter contents are kept and only redrawn.
        if (!arrayItems.isEmpty()) {
            adapter.updateContents(arrayItems, titlesLog.toString());
        	adapter.notifyDataSetChanged();
        	
        	if(clickListener != null) {
        		StateItemBean beanForNavId = getMappedBean(clickListener.getActiveStateItemBeanNavId());
        		
        		// If the active item disappeared or is now hidden, the listener falls back to its
        		// landing item; otherwise the highlight is reapplied to the new rows.
        		if(beanForNavId == null || beanForNavId.getState() == 0) {
        			clickListener.activateLandingNavItem();
        		} else {
        			updateActiveItemSelection();
        		}
        	}
        } else {
	    	listView.invalidateViews();        	
        }
        
        // notify
    	AppThemeManager.getInstance().onNavEntriesRebuilt();
	}

	/**
	 * Copies a theme nav item into a new bean and registers that bean and each of its children in
	 * mapBeans under their nav item ids, so getMappedBean can find nested entries too.
	 */
	private StateItemBean populateNewStateItemBean(final AppThemeManager.NavItem item) {
		final StateItemBean bean = (new StateItemBean()).copyFromNavItem(item);
		
		mapBeans.put(item.navItemId, bean);
		
		final ArrayList<StateItemBean> children = bean.getChildren();
		if(children != null && !children.isEmpty()) {
			for(StateItemBean ch : children) {
				mapBeans.put(ch.getNavItem().navItemId, ch);
			}
		}
		
		return bean;
	}
	
    /**
     * Sets an item's display state: 0 hidden, -1 shown without a count, a positive value shown
     * with that count. For example, a music item (id 13) shown when inventory exists, with
     * musicContentNo 4, becomes -1 and then 4, and the log string becomes its title followed by
     * "4". With all counts zero, only items flagged to show without inventory start at -1.
     */
    public static String updateVisibility(final StateItemBean item, int musicContentNo, int seriesContentNo, int sermonContentNo, int noticesCount, int messagesCount, int moviesCount) {
    	Logger.log(TAG, "updateVisibility: " + item.getTitle() + ": " + musicContentNo + "/" + seriesContentNo + "/" + sermonContentNo);
    	
    	// Inventory means any music, series, sermon or film content; notices and messages do not
    	// count toward it.
    	final boolean hasInventory = musicContentNo > 0 || seriesContentNo > 0 || sermonContentNo > 0 || moviesCount > 0;
    	String titlesLogLocal = "";
    	titlesLogLocal += item.getTitle();        		
    	// state 0 = hidden, -1 = visible, positive = visible with a count
    	item.setState(0);
    	
    	// check if visible 
		if(!hasInventory && item.shouldDisplayOnNoInventory()) {
			item.setState(-1);
		}
    	if(hasInventory && item.shouldDisplayOnInventory()) {
			item.setState(-1);
    	}

        // if not hidden, set data & icon
    	if(item.getState() == -1) {
        	switch ((int) item.getID()) {
        	case 13: // music
        		// An empty count keeps the item visible without a number only when it is flagged
        		// to show while empty; otherwise it is hidden. The same rule applies to the other
        		// counted types.
        		item.setState(musicContentNo > 0 ? musicContentNo : (item.shouldDisplayIfEmpty() ? -1 : 0));
      			titlesLogLocal += String.valueOf(musicContentNo);
        		item.setImage(R.drawable.nav_icon_music_off);
        		break;
        		
        	case 12: // series
        		item.setState(seriesContentNo > 0 ? seriesContentNo : (item.shouldDisplayIfEmpty() ? -1 : 0));
      			titlesLogLocal += String.valueOf(seriesContentNo);
        		item.setImage(R.drawable.nav_icon_series_off);
        		break;
        		
        	case 11: // sermons
        		item.setState(sermonContentNo > 0 ? sermonContentNo : (item.shouldDisplayIfEmpty() ? -1 : 0));
      			titlesLogLocal += String.valueOf(sermonContentNo);
        		item.setImage(R.drawable.nav_icon_sermons_off);
        		break;

        	case 9:
        		item.setImage(R.drawable.nav_icon_fromthe_off);
        		break;

        	case 17: // notices
        		item.setState(noticesCount > 0 ? noticesCount : (item.shouldDisplayIfEmpty() ? -1 : 0));
      			titlesLogLocal += String.valueOf(noticesCount);
        		item.setImage(R.drawable.nav_icon_notices_off);
        		break;

        	case 10: // messages
        		item.setState(messagesCount > 0 ? messagesCount : (item.shouldDisplayIfEmpty() ? -1 : 0));
		  		titlesLogLocal += String.valueOf(messagesCount);
        		item.setImage(R.drawable.nav_icon_notices_off);
        		break;

        	case 19:
        		item.setImage(R.drawable.nav_icon_livestream_off);
        		break;

        	case 18:
        		item.setImage(R.drawable.nav_icon_calendar_off);
        		break;

        	case 14:
        	case 16:
        		item.setImage(R.drawable.nav_icon_aboutus_off);
        		break;

        	case 15: // add content / credits
        		// The credit item logs both credit values, for example "3.5" for 3 sermon and 5
        		// choir credits, so a change in either shows in the log string.
        		titlesLogLocal += AddContentManager.getInstance().getSermonsCreditValue() + "." + AddContentManager.getInstance().getChoirCreditValue();
        		item.setImage(R.drawable.nav_icon_bonus_off);
        		break;

        	case 20:
        	case 34:
        		item.setImage(R.drawable.nav_icon_give_off);
        		break;

        	case 35:
        		item.setImage(R.drawable.nav_icon_folder_off);
        		// Item types 35, 22 and 23 are hidden when their children are empty, as decided by
        		// hasEmptyChildren.
        		if(item.hasEmptyChildren()) {
        			item.setState(0);
        		} 
        		break;

        	case 36:
        		item.setImage(R.drawable.nav_icon_link_off);
        		break;

        	case 37:
        		item.setImage(R.drawable.nav_icon_rss_off);
        		break;

        	case 25: // social media
        		item.setImage(R.drawable.nav_icon_social_off);
        		// The social media count is the size of the theme's social media list, with the
        		// same empty rule as the other counted types.
        		final int socialContentNo = AppThemeManager.getInstance().getSocialMediaItems().size();
        		item.setState(socialContentNo > 0 ? socialContentNo : (item.shouldDisplayIfEmpty() ? -1 : 0));
        		break;

        	case 22:
        		item.setImage(R.drawable.nav_icon_series_off);
        		if(item.hasEmptyChildren()) {
        			item.setState(0);
        		} 
        		break;

        	case 23:
        		item.setImage(R.drawable.nav_icon_infoabout_off);
        		if(item.hasEmptyChildren()) {
        			item.setState(0);
        		} 
        		break;

        	case 24:
        		item.setImage(R.drawable.nav_icon_sermons_off);
        		break;

        	case 33: // movies
        		item.setState(moviesCount > 0 ? moviesCount : (item.shouldDisplayIfEmpty() ? -1 : 0));
      			titlesLogLocal += String.valueOf(moviesCount);
        		item.setImage(R.drawable.nav_icon_livestream_off);
        		break;
        	}
        	
        	// and children
	    	final ArrayList<StateItemBean> children = item.getChildren();
	    	// Children are evaluated with the same counts, and their log strings are added to the
	    	// parent's. The parent stays visible only if at least one child is visible; this can
	    	// override a count set in the switch.
	    	if(children != null && !children.isEmpty()) {    	    	
	    		boolean hideItem = true;
	    		for(final StateItemBean sub : children) {
		    		titlesLogLocal += updateVisibility(sub, musicContentNo, seriesContentNo, sermonContentNo, noticesCount, messagesCount, moviesCount);
		    		
		    		// set state
		    		if(sub.getState() != 0) {
		    			hideItem = false;
		    		}
	    		}
		    	
		    	// update number
		    	item.updateSubtitleFromChildrenVisibility();

		    	// hide if no children were visible
		    	if(hideItem) {
					item.setState(0);
		    	}
	    	}
    	}
    	
    	return titlesLogLocal;
    }
    
    /**
     * NavButtonsActionProcessor interface
     */
	@Override
	public void onActionButton(final AppThemeManager.NavButtonEntry navEntry) {
		final FragmentActivity activity = getActivity();
		if(activity == null) {
			return;
		}

		EventManager.getInstance().reportEvent(new AppEvent(navEntry.action, navEntry.actionText, navEntry.title), true);
		
		if("www".equals(navEntry.action)) {
			if(!Utils.isDeviceOnline()) {
				ToastManager.getInstance().displayShortToastMessage(R.string.no_internet_connection);
			}else {
           getActivity().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Utils.validateHttpUrl(navEntry.actionText))));
			}
        } else if("webview".equals(navEntry.action)) {
			if(!Utils.isDeviceOnline()) {
				ToastManager.getInstance().displayShortToastMessage(R.string.no_internet_connection);
			}else {
              if(Configuration.getHack()){
                  getActivity().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Utils.validateHttpUrl(navEntry.actionText))));
              }else{
                  BrowserDialog.openUrl(navEntry.actionText, activity);
              }
			}
        }
	}

	/**
	 * Handles link actions of a nav item; returns true if the click was consumed.
	 */
	public static boolean onActionButton(final Activity activity, final StateItemBean item, boolean fromNav) {
		if(activity == null) {
			return false;
		}

		if(AppThemeManager.getActionTextByActionId(item.getActionId()) == null) {
			return false;
		}
		
		if (item.getID() == 20L) {
			EventManager.getInstance().reportEvent(new AppEvent("nav_donate", item.getActionLink(), item.getTitle(), "app_action"), true);
			AppThemeManager.NavItem navItem = item.getNavItem();
			if(navItem == null ) {
				return false;
			}
			if(navItem.extraData != null) {
				return false;
			}
		} else if(item.getActionId() == 3 || item.getActionId() == 1) {
			// For action types 1 and 3 an event named "nav_" plus the type key is reported, but
			// only when the theme knows a key for this item type.
			final String objType = AppThemeManager.getTypeKeyByTypeId((int) item.getID());
			if(!TextUtils.isEmpty(objType)) {
				EventManager.getInstance().reportEvent(new AppEvent("nav_" + objType, item.getActionLink(), item.getTitle(), "app_action"), true);
			}
		}
		
		boolean consumed = true;

		switch(item.getActionId()) {
			case 1: // external browser
				if(!Utils.isDeviceOnline()) { 
					ToastManager.getInstance().displayShortToastMessage(R.string.no_internet_connection);
				}else {
					activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Utils.validateHttpUrl(item.getActionLink()))));
				}
				break;
				
			case 3: // in-app web view
				if(!Utils.isDeviceOnline()) { 
					ToastManager.getInstance().displayShortToastMessage(R.string.no_internet_connection);
				}else {
					// The web view is opened by the activity; if it does not implement the click
					// listener interface the click is still consumed but nothing opens.
					if(activity instanceof OnInventoryItemViewClickListener) {
						((OnInventoryItemViewClickListener) activity).onWebViewLinkClicked(item, fromNav); 
					}
				}
				break;
				
			default:
				consumed = false;
				break;
		}
		
		return consumed;
	}	
	
	/**
	 * Reapplies the highlight for the listener's active nav id: the adapter gets the new
	 * selection, and each locked row is rebound from the bean stored in its view holder. It
	 * returns early before the view exists.
	 */
	public void updateActiveItemSelection() {
		if(listView == null) {
			return;
		}
		
    	final NavListAdapter adapter = (NavListAdapter) listView.getAdapter();
		if(clickListener != null) {
    		adapter.setCurrentSelection(clickListener.getActiveStateItemBeanNavId());
			listView.invalidateViews();
		}
		
		for(int i = 0; i < llLockedItemsPanel.getChildCount(); i++) {
			final View view = llLockedItemsPanel.getChildAt(i);
			final Object rowTag = view.getTag();

			// skip rows without a bound item
			if(!(rowTag instanceof HomeScreenMenuListViewAdapter.ViewHolder)) {continue;}
			final HomeScreenMenuListViewAdapter.ViewHolder holder = (HomeScreenMenuListViewAdapter.ViewHolder) rowTag;
			if(holder.extData == null) {continue;}
			if(!(holder.extData instanceof StateItemBean)) {continue;}
	    	NavListAdapter.bindView(holder, view, (StateItemBean) holder.extData, getActivity(), colorText, layoutInflater, clickListener != null && clickListener.getActiveStateItemBeanNavId().startsWith(((StateItemBean) holder.extData).getNavItemId()));				
		}
	}
  	
	/**
	 * Returns the bean built by the latest refresh for a nav item id, parent or child, or null
	 * when that id is not shown.
	 */
	public StateItemBean getMappedBean(final String navItemId) {
		return mapBeans.get(navItemId);
	}

  	private void resetStatesToDefaultValues() {
  	}
  	
	public void onOpened() {
	}
	public void onClosed() {
	}
	
    /**
     * Lets the host know the drawer list has been created and filled for the first time.
     */
    public interface ListViewCreatedListener {
        void onListViewCreatedListener();
    }

}
