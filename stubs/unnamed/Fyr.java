/*
 * Stand-in for the host's event expressions view; not the real host.
 */
package unnamed;

public interface Fyr {
    JwX Pgx();
    FEF iW2();
    ZSi BBT();
}
