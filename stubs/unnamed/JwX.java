/*
 * Stand-in for the host's gain expression type; not the real host.
 */
package unnamed;

public interface JwX {}
