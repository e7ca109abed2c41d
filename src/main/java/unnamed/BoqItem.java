package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An id and label pair. toString returns the label, so list adapters and spinners show the name.
 */
public class BoqItem {

    public String id;
    public String name;

    public BoqItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    // A JSON object {key: label, ...} or a JSON array [{"Id": .., "Name": ..}, ...]
    public static List<BoqItem> parseList(String json) {
        List<BoqItem> items = new ArrayList<BoqItem>();
        try {
            // Any other JSON value, or malformed text, yields an empty list. A failure part way
            // keeps the items read so far.
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Object order follows keys(). Non-string values are taken as their string
                    // form.
                    items.add(new BoqItem(key, object.getString(key)));
                }
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    items.add(new BoqItem(object.getString("Id"), object.getString("Name")));
                }
            }
        } catch (Exception e) {
        }
        return items;
    }

    // Keeps the items whose id is in the comma-separated list
    public static List<BoqItem> filterByIds(List<BoqItem> all, String ids) {
        List<BoqItem> items = new ArrayList<BoqItem>();
        if (all == null || ids == null) return items;
        // Splits on runs of spaces, commas, brackets and quotes, so "1,2" and ["1","2"] both keep
        // ids 1 and 2. A leading separator only adds an empty token.
        List<String> keep = Arrays.asList(ids.split("[\\s,\\[\\]\"]+"));
        for (BoqItem item : all) {
            if (keep.contains(item.id)) items.add(item);
        }
        return items;
    }

    /**
     * Returns the first item with that id, or null when none matches.
     */
    public static BoqItem findById(String id, List<BoqItem> items) {
        for (BoqItem item : items) {
            if (item.id != null && item.id.equals(id)) return item;
        }
        return null;
    }
}
