/*
 * Keeps the map items currently drawn, keyed by the string the caller gives to put, plus an index
 * of kind 4 route points by timeStamp. find and findByPoint look items up and also refresh their
 * countdown; get only looks up. Callers run one of the remove methods on each refresh cycle to
 * tick every item and take off the map those whose countdown ran out. Each remove method drops an
 * item from both maps before removeFromMap erases its shapes.
 */
package app.route.map;

import app.billing.RoutePoint;
import androidx.collection.LongSparseArray;
import app.teltavex.Placemark;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Map items are objects persistently positioned on the Google Maps surface.
 */
public final class MapItemRegistry {

    /**
     * Holds only kind 4 items whose route point has a non-null timeStamp, added by put; a later
     * put with the same timeStamp replaces the entry.
     */
    public final LongSparseArray<MapItem> itemsById = new LongSparseArray<>();
    /**
     * Removal looks items up by the id of their marker, circle or polyline, so an item must be put
     * under one of those shape ids to be removed by it.
     */
    public final HashMap<String, MapItem> itemsByKey = new HashMap<>();
    /**
     * Only cleared here; no other method in this class reads or writes it.
     */
    public final HashMap<String, List<MapItem>> listsByKey = new HashMap<>();

    /**
     * itemsById needs no shape cleanup of its own because put adds every indexed item to
     * itemsByKey as well.
     */
    public void clear() {
        itemsById.clear();
        for (MapItem item2 : itemsByKey.values()) {
            item2.removeFromMap();
        }
        itemsByKey.clear();
        listsByKey.clear();
    }

    /**
     * When a marker is present, only the marker id is removed from itemsByKey; otherwise the
     * circle and polyline ids are tried.
     */
    public void remove(MapItem item) {
        if (4 == item.kind) {
            Long id = item.getRoute().timeStamp;
            if (id != null) {
                itemsById.remove(id);
            }
        }
        if (item.marker == null) {
            if (item.circle != null) {
                itemsByKey.remove(item.circle.getId());
            }
            if (item.polyline != null) {
                itemsByKey.remove(item.polyline.getId());
            }
        }
        else {
            itemsByKey.remove(item.marker.getId());
        }
        item.removeFromMap();
    }

    /**
     * Uses the timeStamp index when the timeStamp is set, otherwise scans for a kind 4 item with
     * an equal label. A hit gains one tick, capped at 5: 3 becomes 4, while 5 stays 5.
     */
    public MapItem find(RoutePoint object) {
        MapItem ret;
        Long id = object.timeStamp;
        if (id == null) {
            ret = null;
            for (MapItem item2 : itemsByKey.values()) {
                if (4 == item2.kind) {
                    RoutePoint object2 = item2.getRoute();
                    if (object.label.equals(object2.label)) {
                        ret = item2;
                        break;
                    }
                }
            }
        }
        else {
            ret = itemsById.get(id);
        }
        if (ret != null) {
            if (++ret.remainingTicks > 5) {
                ret.remainingTicks = 5;
            }
        }
        return ret;
    }

    /**
     * Scans every item, comparing with Placemark.equals; a match gets the same capped tick refresh
     * as find.
     */
    public MapItem findByPoint(Placemark object) {
        for (MapItem item2 : itemsByKey.values()) {
            if (1 == item2.kind) {
                if (object.equals(item2.data)) {
                    if (++item2.remainingTicks > 5) {
                        item2.remainingTicks = 5;
                    }
                    return item2;
                }
            }
        }
        return null;
    }

    public MapItem get(String key) {
        return itemsByKey.get(key);
    }

    /**
     * tick() collection elements and remove anything not refreshed after some number of ticks.
     */
    public void removeExpired() {
        // Expired items are collected first and removed afterwards, because removing from
        // itemsByKey while iterating its values would throw ConcurrentModificationException.
        final ArrayList<MapItem> toDelete = new ArrayList<>();

        // find expired elements
        for (MapItem item4 : itemsByKey.values()) {
            if (item4.tick()) {
                toDelete.add(item4);
            }
        }
        // Every shape id is tried, so the entry is dropped whichever shape it was keyed by.
        for (MapItem item4 : toDelete) {
            if (4 == item4.kind) {
                Long id = item4.getRoute().timeStamp;
                if (id != null) {
                    itemsById.remove(id);
                }
            }
            if (item4.circle != null) {
                itemsByKey.remove(item4.circle.getId());
            }
            if (item4.polyline != null) {
                itemsByKey.remove(item4.polyline.getId());
            }
            if (item4.marker != null) {
                itemsByKey.remove(item4.marker.getId());
            }
            item4.removeFromMap();
        }
    }

    /**
     * Expire all points that are beyond the route corridor.
     */
    public void removeBeyondRadius(double corridorExtentM) {
        final ArrayList<MapItem> toDelete = new ArrayList<>();

        // find expired elements
        for (MapItem item4 : itemsByKey.values()) {
            RoutePoint point = item4.getRoute();
            if (point != null) {
                double score = point.score;
                if (corridorExtentM < score) {
                    item4.remainingTicks = 0;
                }
            }
            if (item4.tick()) {
                toDelete.add(item4);
            }
        }
        for (MapItem item4 : toDelete) {
            if (4 == item4.kind) {
                Long id = item4.getRoute().timeStamp;
                if (id != null) {
                    itemsById.remove(id);
                }
            }
            if (item4.circle != null) {
                itemsByKey.remove(item4.circle.getId());
            }
            if (item4.polyline != null) {
                itemsByKey.remove(item4.polyline.getId());
            }
            if (item4.marker != null) {
                itemsByKey.remove(item4.marker.getId());
            }
            item4.removeFromMap();
        }
    }

    /**
     * Expire the points of the given rank whose type matches the given mask.
     */
    public void removeMatching(int rank_max, int restriction_mask) {
        final ArrayList<MapItem> toDelete = new ArrayList<>();

        // find expired elements
        for (MapItem item4 : itemsByKey.values()) {
            RoutePoint point = item4.getRoute();
            if (point != null) {
                int rank = point.rank;
                if (rank_max == rank) {
                    // -1 expires every type; 0 with rank 9522 expires all but the listed types
                    if (restriction_mask == -1) {
                        item4.remainingTicks = 0;
                    }
                    else if (restriction_mask == 0 && 9522 == rank_max) {
                        int type = point.type;
                        if (type != 21 && type != 138 && type != 573 && type != 4798 && type != 9900000
                                && type != 5001 && type != 5002) {
                            item4.remainingTicks = 0;
                        }
                    }
                    else if (restriction_mask == point.type) {
                        // Any other mask is matched as one exact type value, not as a set of bits.
                        item4.remainingTicks = 0;
                    }
                }
            }
            if (item4.tick()) {
                toDelete.add(item4);
            }
        }
        for (MapItem item4 : toDelete) {
            if (4 == item4.kind) {
                Long timeStamp = item4.getRoute().timeStamp;
                if (timeStamp != null) {
                    itemsById.remove(timeStamp);
                }
            }
            if (item4.circle != null) {
                itemsByKey.remove(item4.circle.getId());
            }
            if (item4.polyline != null) {
                itemsByKey.remove(item4.polyline.getId());
            }
            if (item4.marker != null) {
                itemsByKey.remove(item4.marker.getId());
            }
            item4.removeFromMap();
        }
    }

    /**
     * Returns the item previously stored under key; this method does not remove that item's shapes
     * from the map.
     */
    public MapItem put(String key, MapItem value) {
        if (4 == value.kind) {
            Long id = value.getRoute().timeStamp;
            if (id != null) {
                itemsById.put(id, value);
            }
        }
        return itemsByKey.put(key, value);
    }

    /**
     * A live view of itemsByKey, so later changes to the registry show through it.
     */
    public Collection<MapItem> values() {
        return itemsByKey.values();
    }
}
