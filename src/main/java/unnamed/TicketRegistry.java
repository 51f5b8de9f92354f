/*
 * Holds the tickets of open items in a concurrent set. add issues a random UUID, release and
 * releaseAll revoke tickets, and contains lets a background fetch check whether its ticket is
 * still held.
 */
package unnamed;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tickets of the items that are open.
 */
public final class TicketRegistry {

    /**
     * Concurrent because fetch threads check tickets while other threads add and release them.
     */
    private final Set<String> tickets = ConcurrentHashMap.newKeySet();

    public String add() {
        String ticket = UUID.randomUUID().toString();
        tickets.add(ticket);
        return ticket;
    }

    public boolean contains(String ticket) {
        return tickets.contains(ticket);
    }

    public void release(String ticket) {
        tickets.remove(ticket);
    }

    public void releaseAll() {
        tickets.clear();
    }
}
