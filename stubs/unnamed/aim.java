/*
 * Stand-in for the host's plug-in hosting mode; not the real host.
 */
package unnamed;

/** IwV hosts each plug-in individually; FzB groups them by format. */
public enum aim { IwV, FzB }
