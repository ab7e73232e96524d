/*
 * Stand-in for the mod loader's notifications; not the real loader. Toasts and posted messages are
 * printed on standard output.
 */
package bml.notifications;

public final class Notifications {

    private Notifications() {}

    public static void toast(String text) {
        System.out.println("toast: " + text);
    }

    public static Message message(Severity severity, String title, String text) {
        return new Message(severity, title, text);
    }

    /** A message that shows once posted. */
    public record Message(Severity severity, String title, String text) {
        public void post() {
            System.out.println("message " + severity + " " + title + ": " + text);
        }
    }
}
