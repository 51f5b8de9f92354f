/*
 * Copies one catalog item's fields from its JSON object through optString. A missing key becomes
 * "" and a non-string value its text form, so no field is null. TicketStore.open matches items by
 * id.
 */
package unnamed;

import org.json.JSONObject;

/**
 * One catalog item.
 */
public final class TicketInfo {

    public final String id;
    public final String title;
    public final String brand;
    public final String series;
    public final String model;
    public final String code;
    public final String kind;
    public final String section;
    public final String search;
    public final String label;
    public final String folder;
    public final String badge;
    public final String sectionId;
    public final String presentation;

    public TicketInfo(JSONObject item) {
        // An item without an id gets "", which open only matches when asked for "".
        id = item.optString("id");
        title = item.optString("title");
        brand = item.optString("brand");
        series = item.optString("series");
        model = item.optString("model");
        code = item.optString("code");
        kind = item.optString("kind");
        section = item.optString("section");
        search = item.optString("search");
        label = item.optString("label");
        folder = item.optString("folder");
        badge = item.optString("badge");
        sectionId = item.optString("sectionId");
        presentation = item.optString("presentation");
    }
}
