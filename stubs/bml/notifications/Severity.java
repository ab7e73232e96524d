/* Stand-in for the mod loader's notification severity; not the real loader. */
package bml.notifications;

public enum Severity { INFORMATION, WARNING }
