/*
 * Lists the states a playlist manager reports for loading, expanding and saving a playlist.
 * Because the names are stored and broadcast, renaming a constant changes values that are already
 * out.
 */
package velsazo.insurance.faqoflam.net;

/**
 * The state of a playlist manager's last request. The names are stored in preferences and sent in
 * broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
