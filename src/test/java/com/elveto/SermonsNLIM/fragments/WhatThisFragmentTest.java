/*
 * Opens About, then What's This, as a returning user, and checks the fragment type, the activity
 * title, and that a visible TextView on the page begins with the app's description.
 */
package com.elveto.SermonsNLIM.fragments;

import android.view.View;
import android.widget.TextView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The page that tells what the app is. */
@RunWith(RobolectricTestRunner.class)
public class WhatThisFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void whatsThisPageTellsAboutTheApp() {
        MainActivity main = TestApp.returningUser();
        assertTrue(TestApp.openSection(main, "About", "What's This") instanceof WhatThisFragment);
        assertEquals("What's This", main.getTitle().toString());
        boolean told = false;
        for (View view : TestApp.views(TestApp.content(main).getView())) {
            // told keeps an OR across every view rather than stopping early; a single shown
            // TextView whose text starts with the phrase is enough, and hidden views never count.
            told |= view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith("This app brings");
        }
        assertTrue(told);
    }
}
