/*
 * Stand-in for the host's cursor on an item; not the real host.
 */
package unnamed;

public record la1(Object target) {
    public Object bB() { return target; }
}
