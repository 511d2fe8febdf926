package com.garritia.voredesk.agent;

final class SessionClosePolicy {
    private SessionClosePolicy() {}

    /**
     * When a request ID is active, only it is matched. Null or blank remote IDs never match.
     */
    static boolean matchesCurrent(String remoteSessionId, String activeSessionId,
                                  String activeRequestId) {
        if (remoteSessionId == null || remoteSessionId.isBlank()) return false;
        if (activeRequestId != null && !activeRequestId.isBlank()) {
            return remoteSessionId.equals(activeRequestId);
        }
        return remoteSessionId.equals(activeSessionId);
    }
}
