/*
 * Declares only the two accessors: implementations supply the text with its #DATE# marker and the
 * date that replaces it.
 */
package session;

import java.util.Date;

/** A cloud trial session: the text shown for it (#DATE# stands for its start) and its start. */
public interface SessionInfo {

    String getTemplate();

    Date getStartDate();
}
