/*
 * Keeps the session in progress in one static field that every instance shares. refresh() only
 * reports whether that field is set and changes nothing, so any instance answers the same way.
 */
package session;

/**
 * The cloud trial session the main screen's header tells of (its "Cloud trial" button shows the
 * session's text with its start date): current is the session in progress, none until one is
 * started. AppUtils.sessionState.refresh() tells, after each folder change and at the start,
 * whether one is in progress; while one is, the main screen keeps its cloud providers off.
 */
public class AppSession {

    public static SessionInfo current;

    public boolean refresh() {
        return current != null;
    }
}
