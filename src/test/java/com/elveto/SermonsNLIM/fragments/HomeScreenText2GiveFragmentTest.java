/*
 * Two tests of the text-giving page. A main code, a sub code and an amount are picked from three
 * spinners, and the send button stays disabled until all are chosen. A confirmation dialog then
 * quotes the amount, and confirming opens an ACTION_SENDTO SMS whose body joins main code, sub
 * code and amount with spaces. The second test picks the last amount, which shows a typed-amount
 * field. It checks that a blank entry gives a toast and that cancelling the question starts
 * nothing. The first test also expects a gift event on the stub server.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A gift by text message: codes and amount go into an SMS to the church's number. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenText2GiveFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Opens the section, checks the title and returns the fragment's root view for the lookups
     * that follow.
     */
    private static View openText2Give(MainActivity main) {
        View page = TestApp.openSection(main, "Text2Give").getView();
        assertEquals("Text2Give", main.getTitle().toString());
        return page;
    }

    /**
     * The wait covers a selection that lands only after setSelection returns.
     */
    private static void pick(View page, int spinner, int position) {
        ((Spinner) page.findViewById(spinner)).setSelection(position);
        TestApp.waitFor("the choice", () -> ((Spinner) page.findViewById(spinner)).getSelectedItemPosition() == position);
    }

    /** Sends, confirms the question with its text, and returns the SMS the app opened. */
    private static Intent sendAndConfirm(MainActivity main, View page, String question) {
        // The send button must already be enabled, or no question dialog appears and the latest
        // dialog is a stale one or null.
        page.findViewById(R.id.butSend).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the intent in place so that getNextStartedActivity can
        // take it on the next line.
        TestApp.waitFor("the SMS app", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:+12175550199"), sms.getData());
        return sms;
    }

    @Test
    public void giftWithChosenCodesAndAmountGoesByText() {
        MainActivity main = TestApp.returningUser();
        View page = openText2Give(main);
        Spinner amounts = (Spinner) page.findViewById(R.id.amount_picker);
        // There are five amounts, index 1 shows "$25", and none is selected at start (-1), so send
        // is not clickable.
        assertEquals(5, amounts.getCount());
        assertEquals("$25", amounts.getItemAtPosition(1));
        assertEquals(-1, amounts.getSelectedItemPosition());
        assertFalse(page.findViewById(R.id.butSend).isClickable());

        pick(page, R.id.main_code_picker, 1);
        pick(page, R.id.sub_code_picker, 1);
        // The two codes alone leave send disabled; an amount is needed too.
        assertFalse(page.findViewById(R.id.butSend).isClickable());
        pick(page, R.id.amount_picker, 1);
        assertTrue(page.findViewById(R.id.butSend).isClickable());

        Intent sms = sendAndConfirm(main, page, "Give 25 by text message?");
        // Main code position 1 gives OFFERING and sub code position 1 gives MISSIONS; "$25"
        // becomes 25 without the dollar sign, both in the question and in the body.
        assertEquals("OFFERING MISSIONS 25", sms.getStringExtra("sms_body"));
        // The report has to name the text2give event together with the amount and the main code as
        // JSON string fields.
        TestApp.waitFor("the gift reported", () -> app.server().received().stream().anyMatch(e -> e.toString().contains("text2give")
                && e.toString().contains("\"amount\":\"25\"") && e.toString().contains("\"main_code\":\"OFFERING\"")));
    }

    @Test
    public void otherAmountMustBeTypedAndConfirmed() {
        MainActivity main = TestApp.returningUser();
        View page = openText2Give(main);
        pick(page, R.id.main_code_picker, 0);
        pick(page, R.id.sub_code_picker, 0);
        // Position 4, the last of the five amounts, shows the typed-amount field and leaves send
        // disabled until text is entered.
        pick(page, R.id.amount_picker, 4);
        EditText other = (EditText) page.findViewById(R.id.custom_amount);
        assertEquals(View.VISIBLE, page.findViewById(R.id.custom_amount_layout).getVisibility());
        assertFalse(page.findViewById(R.id.butSend).isClickable());

        // A single space is enough to enable send, but pressing it gives the empty-amount toast
        // and no question, so the blank check happens only at send.
        other.setText(" ");
        assertTrue(page.findViewById(R.id.butSend).isClickable());
        page.findViewById(R.id.butSend).performClick();
        assertEquals(main.getString(R.string.donate_custom_empty), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        other.setText("40");
        page.findViewById(R.id.butSend).performClick();
        // The negative button closes the question, and no SMS activity is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.waitFor("the question closed", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Code position 0 on both spinners gives TITHE BUILDING, and the typed 40 becomes the
        // amount in both the question and the body.
        assertEquals("TITHE BUILDING 40", sendAndConfirm(main, page, "Give 40 by text message?").getStringExtra("sms_body"));
    }
}
