/*
 * Covers a consumer whom the stub server has in no church: the test removes the church key from
 * that consumer's data and then logs in, and the app opens GeoSearchActivity. The ZIP test checks
 * that a four-digit code is refused and that a five-digit code lists two churches. Submitting
 * before choosing a row is refused; choosing the second row and submitting opens the main screen,
 * records the church on the server and switches the app's theme to it. The locate test expects a
 * toast while the device knows no location, a toast for an unknown ZIP code, and one result once a
 * network location is set.
 */
package com.elveto.SermonsNLIM.activities;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.fragments.GeoSearchResultsFragment;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.GeoSearchManager.GeoSearchResultEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A consumer without a church finds one by ZIP code or location and joins it. */
@RunWith(RobolectricTestRunner.class)
public class GeoSearchActivityTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * The first consumer in the stub server's data, as a raw Map. The tests remove its church key
     * before login and read the chosen church back from it.
     */
    private Map demo() {
        return (Map) ((List) app.server().data().get("consumers")).get(0);
    }

    /** Logs in the demo consumer, whom the server counts in no church, and returns the church search the app opens. */
    private GeoSearchActivity search() {
        demo().remove("church");
        TestApp.submitLogin(TestApp.launch().get(), TestApp.EMAIL, TestApp.PASSWORD);
        return TestApp.follow(GeoSearchActivity.class);
    }

    private static ListView results(GeoSearchActivity geo) {
        // The results fragment replaces the search form in the content frame; the list is looked
        // up only once that fragment is there.
        TestApp.waitFor("the results", () -> geo.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof GeoSearchResultsFragment);
        return geo.findViewById(R.id.search_results_list_view);
    }

    private static String name(ListView list, int row) {
        // Rows are read from the adapter, not the views, so names can be checked before the rows
        // are laid out.
        return ((GeoSearchResultEntry) list.getAdapter().getItem(row)).name;
    }

    @Test
    public void consumerWithoutAChurchFindsOneByZipCodeAndJoinsIt() {
        GeoSearchActivity geo = search();
        EditText zip = geo.findViewById(R.id.geosearch_zipcode);
        // Four digits are one too few: submitting shows the length toast and no search runs.
        zip.setText("6262");
        geo.findViewById(R.id.geosearch_submit).performClick();
        SignupActivityTest.waitForToast(geo.getString(R.string.geosearchZipcodeLength));
        zip.setText("62626");
        geo.findViewById(R.id.geosearch_submit).performClick();
        ListView list = results(geo);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Grace Chapel", name(list, 0));
        assertEquals("Hope Community Church", name(list, 1));
        // Submitting with results but no row chosen shows a toast instead of joining.
        geo.findViewById(R.id.geosearch_submit).performClick();
        SignupActivityTest.waitForToast(geo.getString(R.string.geosearchNoChurchChosen));
        // performItemClick needs the row's view, so the test waits until both rows are laid out as
        // children.
        TestApp.waitFor("the rows", () -> list.getChildCount() == 2);
        list.performItemClick(list.getChildAt(1), 1, 1);
        geo.findViewById(R.id.geosearch_submit).performClick();
        MainActivity main = TestApp.follow(MainActivity.class);
        // The default is true, so the check passes only when the app put false into this extra.
        assertFalse(main.getIntent().getBooleanExtra("MainActivitykey_refresh_campaigns", true));
        // The server's record for the consumer now holds 3 under church, as a Long.
        assertEquals(3L, demo().get("church"));
        TestApp.waitFor("the joined church's main screen", () -> TestApp.content(main) != null
                && "Hope Community Church".equals(AppThemeManager.getInstance().getAboutUsEntry().name));
        // The joined church starts a library sync; waiting for it keeps its requests inside this
        // test.
        TestApp.waitForSync();
    }

    @Test
    public void locateSearchesAroundTheDeviceAndSaysWhatIsMissing() {
        GeoSearchActivity geo = search();
        geo.findViewById(R.id.geosearch_locate).performClick();
        // No last known location is set yet, so locating shows the not-available toast.
        SignupActivityTest.waitForToast(geo.getString(R.string.gps_location_not_available));
        ((EditText) geo.findViewById(R.id.geosearch_zipcode)).setText("99999");
        geo.findViewById(R.id.geosearch_submit).performClick();
        SignupActivityTest.waitForToast("Unknown ZIP code.");
        Location chicago = new Location(LocationManager.NETWORK_PROVIDER);
        chicago.setLatitude(41.88);
        chicago.setLongitude(-87.63);
        shadowOf((LocationManager) geo.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, chicago);
        geo.findViewById(R.id.geosearch_locate).performClick();
        ListView list = results(geo);
        // Searching around the device's location finds one church.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("New Life Fellowship", name(list, 0));
    }
}
