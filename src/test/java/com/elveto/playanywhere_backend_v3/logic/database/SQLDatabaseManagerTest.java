/*
 * Writes inventory pages built from JSON text through DatabaseManager.updateInventory and reads
 * them back through QueryManager. apply wraps the given tables in the code and data envelope and
 * turns single quotes into double quotes, so pages can be written inline; names reduces query
 * results to their names for list comparisons. The first page writes albums, an artist, tracks and
 * track-album links; the test then checks order and joined names, and a second page renames one
 * track.
 */
package com.elveto.playanywhere_backend_v3.logic.database;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.managers.DatabaseManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;

import org.json.simple.parser.JSONParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An inventory page written through DatabaseManager reads back through QueryManager's joins; a later page updates in place. */
@RunWith(RobolectricTestRunner.class)
public class SQLDatabaseManagerTest {
    @Rule
    public AppRule app = new AppRule();

    /** Applies an inventory page shaped as InventoryLight.py sends it (single quotes for brevity). */
    @SuppressWarnings("unchecked")
    private static boolean apply(String tables) throws Exception {
        // Every single quote becomes a double quote, so no name in a page passed here can contain
        // an apostrophe.
        return DatabaseManager.getInstance().updateInventory((Map) new JSONParser().parse(
                ("{'code':200,'data':{'data':{" + tables + "}}}").replace('\'', '"')));
    }

    private static List<String> names(List<Itemable> items) {
        List<String> names = new ArrayList<>();
        for (Itemable item : items) {
            names.add(item.getName());
        }
        return names;
    }

    @Test
    public void inventoryPageReadsBackWithItsJoinsAndUpdatesInPlace() throws Exception {
        // track_albums lists 102 before 101, so the album order read back below is not simply the
        // order in which the rows were written.
        assertTrue(apply("'albums':[{'id':10,'name':'Walking in Faith','artist_id':1,'album_type':'sermon','sequence':2},"
                + "{'id':12,'name':'The Book of Psalms','artist_id':1,'album_type':'compilation','sequence':1}],"
                + "'artists':[{'id':1,'name':'Pastor John Miller'}],"
                + "'tracks':[{'id':101,'name':'Faith That Moves','artist_id':1,'duration':1860,'track_type':'sermon','is_cloud_avail':'true'},"
                + "{'id':102,'name':'Faith in Trials','artist_id':1,'duration':2040,'track_type':'sermon','is_cloud_avail':'true'},"
                + "{'id':121,'name':'Psalm 1','artist_id':1,'duration':1500,'track_type':'sermon','is_cloud_avail':'true'}],"
                + "'track_albums':[{'track_id':102,'album_id':10,'track_number':2,'priority':0,'show_artist':'true'},"
                + "{'track_id':101,'album_id':10,'track_number':1,'priority':0,'show_artist':'true'},"
                + "{'track_id':121,'album_id':12,'track_number':1,'priority':0,'show_artist':'true'}]"));
        QueryManager query = QueryManager.getInstance();
        List<Itemable> album = query.getListOfTracksDisplayByAlbumID(10);
        assertEquals(List.of("Faith That Moves", "Faith in Trials"), names(album));
        // The first display row carries the album and artist names resolved through the joins, not
        // only their ids.
        TrackDisplay first = (TrackDisplay) album.get(0);
        assertEquals("Walking in Faith", first.getAlbumName());
        assertEquals("Pastor John Miller", first.getArtistName());
        // The Book of Psalms has sequence 1 and Walking in Faith sequence 2, and the names sort
        // the same way, so this order holds under either rule.
        assertEquals(List.of("The Book of Psalms", "Walking in Faith"), names(query.getListOfAlbumsDisplay()));

        // The second page holds only track 101, without is_cloud_avail; the rename shows in the
        // same album position, and 102 and its album link are left untouched.
        assertTrue(apply("'tracks':[{'id':101,'name':'Faith That Moves Mountains','artist_id':1,'duration':1860,'track_type':'sermon'}]"));
        assertEquals(List.of("Faith That Moves Mountains", "Faith in Trials"), names(query.getListOfTracksDisplayByAlbumID(10)));
    }
}
