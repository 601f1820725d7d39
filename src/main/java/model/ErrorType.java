package model;

/**
 * Error kinds the login answer reports in error_type.
 */
public enum ErrorType {
    /** The user already belongs to the most organizations allowed. */
    MAX_ORGS
}
