/*
 * Lists the stages of a playlist manager's job in three groups: loading, expanding and saving.
 * Loading can end in FRESH, STALE, NOT_FOUND, an error or a cancel, while saving has no cancelled
 * constant.
 */
package com.melmeza.noriel;

/**
 * The state of a playlist manager's last job. The managers store it by name() in their
 * preferences and read it back with valueOf, so renaming a constant breaks stored values.
 */
public enum PlaylistStatus {
    /** Nothing stored yet. */
    UNKNOWN,
    LOADING,
    /** The saved file was read and is young enough. */
    FRESH,
    /** The saved file is older than the allowed age (or dated in the future). */
    STALE,
    /** There is no saved file. */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
