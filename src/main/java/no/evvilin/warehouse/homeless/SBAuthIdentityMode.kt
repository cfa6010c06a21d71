package no.evvilin.warehouse.homeless

/**
 * Authentication strategy for identity/session behavior.
 */
enum class SBAuthIdentityMode {
    /**
     * Adding a value breaks compilation of exhaustive when expressions over this enum.
     */
    REAL,
    DEMO,
}
