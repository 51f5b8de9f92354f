/*
 * Builds the catalog from the site's answer. Sections are kept as raw JSON values and items become
 * TicketInfo objects. A missing array gives an empty list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The site's catalog: its sections as given, and a TicketInfo per item.
 */
public final class Catalog {

    public final List<Object> sections = new ArrayList<>();
    public final List<TicketInfo> items = new ArrayList<>();

    public Catalog(JSONObject data) {
        JSONArray sectionArray = data.optJSONArray("sections");
        // The null check in the loop condition turns a missing sections array into zero passes.
        for (int i = 0; sectionArray != null && i < sectionArray.length(); i++) {
            sections.add(sectionArray.opt(i));
        }
        JSONArray itemArray = data.optJSONArray("items");
        for (int i = 0; itemArray != null && i < itemArray.length(); i++) {
            JSONObject item = itemArray.optJSONObject(i);
            // Non-object entries are skipped: items [{...}, 5] yields one TicketInfo.
            if (item != null) {
                items.add(new TicketInfo(item));
            }
        }
    }
}
