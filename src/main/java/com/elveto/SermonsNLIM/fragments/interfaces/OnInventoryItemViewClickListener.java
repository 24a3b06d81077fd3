/*
 * Extends the shared click listener of the same name with callbacks for navigation, web links,
 * live streams, church documents, calendar events and redeemed license counts, along with getters
 * for the active navigation state. Most methods take a StateItemBean or a license summary and
 * return nothing; four of them return values to the caller.
 */
package com.elveto.SermonsNLIM.fragments.interfaces;

import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Podcast;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.CalendarManager;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;

public interface OnInventoryItemViewClickListener extends com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnInventoryItemViewClickListener {
    public void onSocialMediaItemClicked(AppThemeManager.SocialMediaItem item);

    public void onWebViewLinkClicked(StateItemBean navigationBean, boolean exitOnBack);

    public void onLiveStreamClicked(StateItemBean navigationBean, Podcast podcast);

    /**
     * Takes the target bean along with three flags, so callers state back-navigation, user-trigger
     * and return-to-host choices explicitly.
     */
    public void selectNavigationItem(StateItemBean navigationBean, boolean allowBack, boolean triggeredByUser, boolean returnToHost);

    /**
     * Turns a short URL string into a navigation bean, while the other navigation methods receive
     * a bean directly.
     */
    public StateItemBean getMappedNavigationBean(String shortUrl);

    public void onDisplaySermonSelection(AddContentManager.LicenseSummary entitlement);

    public void onDisplayChoirSelection(AddContentManager.LicenseSummary entitlement);

    public void onDisplayChoirContents(AddContentManager.LicenseSummary entitlement, AddContentManager.SampleAlbum sampleAlbum);

    public void onDisplayChurchesSelection(String churchName);

    public void onChurchPDFDocumentClicked(int index);

    public void onChurchImageDocumentClicked(int index);

    public void onChurchDocumentsLinkClicked(String link);

    public void onDisplayEnterCodeOrScan(StateItemBean referringBean);

    public void onCalendarEventDetailsClicked(CalendarManager.CalendarDate calendarDate);

    public void onLeftMenuItemClicked(int sectionPosition, boolean keepOpen);

    public void onPastorListViewItemClicked(int itemPosition, StateItemBean navigationBean);

    public void onRedeemedToZero();

    public void onRedeemedSermonsToZero();

    public void onRedeemedChoirsToZero();

    public StateItemBean getActiveStateItemBean();

    public String getActiveStateItemBeanNavId();

    /**
     * The only method here that returns a boolean to its caller.
     */
    public boolean activateLandingNavItem();
}
