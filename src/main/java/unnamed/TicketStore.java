/*
 * Caches the catalog and opens its items. open looks the id up in the cached catalog, issues a
 * ticket and returns it with the item's info at once. A new thread then fetches the item. The
 * item, tagged with its ticket, or the error reaches the callbacks only if the ticket is still
 * held when the fetch ends.
 */
package unnamed;

import android.util.Pair;

import com.ictomobile.app.FailureCallback;
import com.ictomobile.app.SuccessCallback;

import org.json.JSONObject;

/**
 * The catalog, cached, and the items opened from it: each open holds a ticket, and the item's
 * content reaches the page only while its ticket is held.
 */
public final class TicketStore {

    public final AuthStore auth;
    /**
     * Two threads loading at once may both fetch; whichever assigns last is kept.
     */
    public volatile Catalog cache;
    public final TicketRegistry registry = new TicketRegistry();

    public TicketStore(AuthStore auth) {
        this.auth = auth;
    }

    public Catalog catalog(boolean force) {
        Catalog current = cache;
        // force refetches even when a catalog is cached.
        if (current == null || force) {
            current = new Catalog(ApiClient.request(auth.api, "catalog", auth.token, null, 4));
            cache = current;
        }
        return current;
    }

    public Pair<String, TicketInfo> open(String id, SuccessCallback success, FailureCallback failure) {
        TicketInfo info = null;
        for (TicketInfo entry : catalog(false).items) {
            // The loop does not stop early, so with duplicate ids the last entry wins.
            if (entry.id.equals(id)) {
                info = entry;
            }
        }
        if (info == null) {
            throw new ApiException("NOT_FOUND", 404, 0, "", "");
        }
        // The ticket is registered before the thread starts, so the thread's checks always find it
        // unless it was released.
        String ticket = registry.add();
        new Thread(() -> {
            try {
                // The token is read when the fetch runs, not when open was called.
                JSONObject item = ApiClient.request(auth.api, "items/" + id, auth.token, null, 4);
                // After release the fetched item is dropped without any reply.
                if (registry.contains(ticket)) {
                    success.onSuccess(item.put("ticket", ticket));
                }
            } catch (Throwable error) {
                if (registry.contains(ticket)) {
                    failure.onFailure(error);
                }
            }
        }).start();
        return new Pair<>(ticket, info);
    }
}
