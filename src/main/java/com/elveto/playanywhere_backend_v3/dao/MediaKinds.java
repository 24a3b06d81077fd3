/*
 * Maps media kind names to numeric kind ids in both directions, with track as the fallback for
 * anything unknown.
 */
package com.elveto.playanywhere_backend_v3.dao;

public class MediaKinds
{
    public static long MEDIA_KINDID_FILM = 3;
    public static long MEDIA_KINDID_TRACK = 0;

    private static java.util.HashMap<String, Long> mapKinds ;
    static
    {
        mapKinds = new java.util.HashMap<String, Long>() ;
        mapKinds.put("track", MEDIA_KINDID_TRACK);
        mapKinds.put("film",  MEDIA_KINDID_FILM);
    }
    /**
     * Unknown or null names give the track id: "film" gives 3, and "video" gives 0.
     */
    public static long translateMediaKindToKindId(String kindstr)
    {
        Long kind = mapKinds.get(kindstr);
        if (kind != null) return kind.longValue() ;
        return MEDIA_KINDID_TRACK ;
    }
    /**
     * Scans the map for the id; with no match it looks up the track id instead, so 7 yields
     * "track".
     */
    public static String translateKindIdToMediaKind(long idKind)
    {
        java.util.Iterator<java.util.Map.Entry<String, Long>> it = mapKinds.entrySet().iterator();
        while (it.hasNext())
        {
            java.util.Map.Entry<String, Long> pairs = it.next();
            long id = pairs.getValue().longValue();
            if (id == idKind) return pairs.getKey() ;
        }
        return translateKindIdToMediaKind(MEDIA_KINDID_TRACK);
    }

}
