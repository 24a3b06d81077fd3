/*
 * Taps About in the left menu and checks that the menu closes and that a folder fragment titled
 * About shows. The test collects the folder's item titles from its adapter in order, then opens
 * one item and expects its fragment, its title and a nav_info event on the stub server. MenuSteps
 * provides the main screen, the menu taps and the current content fragment.
 */
package com.elveto.SermonsNLIM.fragments;

import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.util.ItemBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A folder of the menu lists its items and opens them. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenNavFolderFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void folderListsItsItemsAndOpensOne() {
        MainActivity main = MenuSteps.mainScreen();
        MenuSteps.tap(MenuSteps.openMenu(main), "About");
        // The content is polled because the folder fragment may not be in place right after the
        // tap.
        TestApp.waitFor("the folder", () -> MenuSteps.content(main) instanceof HomeScreenNavFolderFragment);
        assertFalse(main.getSlidingMenu().isMenuShowing());
        assertEquals("About", main.getTitle().toString());
        ListView folder = MenuSteps.content(main).getView().findViewById(R.id.left_drawer);
        TestApp.waitFor("the folder's items", () -> folder.getAdapter() != null);
        List<String> titles = new ArrayList<>();
        // Each adapter item is cast to ItemBean, and the titles are compared as an ordered list,
        // so the adapter order is part of the check.
        for (int i = 0; i < folder.getAdapter().getCount(); i++) {
            titles.add(((ItemBean) folder.getAdapter().getItem(i)).getTitle());
        }
        assertEquals(Arrays.asList("About Us", "Documents", "Social Media", "Locations", "What's This"), titles);

        // Tapping a folder row replaces the content with that item's own section.
        MenuSteps.tap(folder, "What's This");
        TestApp.waitFor("the item's section", () -> MenuSteps.content(main) instanceof WhatThisFragment);
        assertEquals("What's This", main.getTitle().toString());
        // Any single recorded request with the nav_info event is enough.
        TestApp.waitFor("the folder event", () -> !MenuSteps.events(app.server().received(), "nav_info").isEmpty());
    }
}
