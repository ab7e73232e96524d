/*
 * Stand-in for the host's reference to an open document; not the real host.
 */
package unnamed;

public record aBF(Object document) {
    public Object hUR() { return document; }
}
