package unnamed;

/**
 * The host that WebBridge runs in. MainActivity implements it.
 */
public interface Platform {
}
