/*
 * Stand-in for the host's pan expression type; not the real host.
 */
package unnamed;

public interface FEF {}
