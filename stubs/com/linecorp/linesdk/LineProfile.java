/* Stand-in for the LINE SDK 4.x (not served on Maven): LineProfile, the user's LINE user id and display name. */
package com.linecorp.linesdk;

/**
 * This has only the user id and display name, while the LINE SDK's profile also carries the
 * picture URL and status message.
 */
public class LineProfile {
    private final String userId;
    private final String displayName;

    public LineProfile(String userId, String displayName) {
        this.userId = userId;
        this.displayName = displayName;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "LineProfile{userId='" + userId + "', displayName='" + displayName + "'}";
    }
}
