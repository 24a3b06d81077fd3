/*
 * Callbacks a hosting screen gives adapters: zone name for ad lookup, extra row counts,
 * fetch-completion and invalidate notices, and license and redeem hooks.
 */
package com.elveto.SermonsNLIM.adapters;

import com.elveto.playanywhere_backend_v3.managers.AddContentManager;

public interface ShowableItemsContainer {

    boolean isAdded();
    String getZoneName();
    int getNullItemsCount();
    int getOffsetItemsCount();
    void onFetchCompleted();
    void onNeedListViewInvalidate();
    AddContentManager.LicenseSummary getLicenseSummary();
    void onRedeemButton(AddContentManager.SampleAlbum sampleAlbum, AddContentManager.LicenseSummary ls);
}
