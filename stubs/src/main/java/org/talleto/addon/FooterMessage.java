package org.talleto.addon;

/**
 * Stand-in for the UI footer message: a type (warning or info), a text and who sees it.
 */
public class FooterMessage {

    public enum FooterMessageVisibility {
        all, admin, user
    }

    private final String type;
    private final String message;
    private final FooterMessageVisibility visibility;

    private FooterMessage(String type, String message, FooterMessageVisibility visibility) {
        this.type = type;
        this.message = message;
        this.visibility = visibility;
    }

    public static FooterMessage createWarning(String message, FooterMessageVisibility visibility) {
        return new FooterMessage("warning", message, visibility);
    }

    public static FooterMessage createinfo(String message, FooterMessageVisibility visibility) {
        return new FooterMessage("info", message, visibility);
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public FooterMessageVisibility getVisibility() {
        return visibility;
    }
}
