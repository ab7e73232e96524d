/* Stand-in for the mod loader's action context; not the real loader. */
package bml.actions;

public record ActionContext(Object selection) {}
