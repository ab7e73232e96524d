/*
 * Stand-in for the host's selection handed to an action; not the real host.
 */
package unnamed;

public record big(kbG selection) {

    /** Whatever owns a selection. */
    public interface Source { kbG SQN(); }

    public Source UNj() { return () -> selection; }
}
