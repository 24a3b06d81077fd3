/*
 * Walks the About Us page: its texts and worship-hour rows, then each action it offers. The
 * website and address rows must start ACTION_VIEW intents. The phone row must first ask for
 * CALL_PHONE and only start a call once a handler is installed. A worship-hour row must open the
 * calendar's insert screen with a weekly event. Robolectric records started activities and
 * permission requests, so each tap is checked through the activity's shadow.
 */
package com.elveto.SermonsNLIM.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** About the church: its website, its place on the map, a call, its worship times in the device's calendar. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenAboutUsFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void churchIsVisitedCalledAndItsWorshipTimesKept() {
        MainActivity main = TestApp.returningUser();
        View page = TestApp.openSection(main, "About", "About Us").getView();
        assertEquals("About Us", main.getTitle().toString());
        assertEquals("Grace Chapel", text(page, R.id.aboutus_title));
        assertEquals("A family church in the heart of Springfield.", text(page, R.id.aboutus_text));
        assertEquals("John Miller, Senior Pastor", text(page, R.id.aboutus_name));
        ViewGroup hours = (ViewGroup) page.findViewById(R.id.worship_hours);
        assertEquals(2, hours.getChildCount());
        assertEquals("Wednesday:", text(hours.getChildAt(1), R.id.aboutus_worshiphead));

        page.findViewById(R.id.aboutus_website).performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse(StubServer.BASE + "/media/page.html"), site.getData());
        page.findViewById(R.id.aboutus_address).performClick();
        // The address goes into a geo query with its spaces encoded as %20; the doubled %20 sits
        // between the street and the city.
        assertEquals(Uri.parse("geo:0,0?q=100%20Main%20Street%20%20Springfield%20IL%20US"), shadowOf(main).getNextStartedActivity().getData());

        page.findViewById(R.id.aboutus_phone).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The first tap only asks for the permission; no call is made yet.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric does not answer the request itself, so the grant is recorded on the shadow
        // and the result is handed to the activity by hand.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // With the permission granted but no app resolving ACTION_CALL, the answer is the
        // not-available toast.
        assertEquals(main.getString(R.string.phone_call_na), ShadowToast.getTextOfLatestToast());
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+12175550100"));
        // Registering a handler lets the call intent resolve, so the next tap starts it.
        TestApp.installHandler(call);
        page.findViewById(R.id.aboutus_phone).performClick();
        assertEquals(call.getData(), shadowOf(main).getNextStartedActivity().getData());

        TestApp.installHandler(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI));
        hours.getChildAt(1).performClick();
        Intent worship = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, worship.getAction());
        assertEquals("FREQ=WEEKLY", worship.getStringExtra(CalendarContract.Events.RRULE));
        assertEquals("100 Main Street", worship.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The begin time is read in the default time zone, where the Wednesday row must start at
        // 19:00 and repeat each week.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(worship.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(Calendar.WEDNESDAY, start.get(Calendar.DAY_OF_WEEK));
        assertEquals(19, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, start.get(Calendar.MINUTE));
    }
}
