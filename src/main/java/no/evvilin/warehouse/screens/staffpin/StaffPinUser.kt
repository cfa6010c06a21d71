/*
 * Holds a staff user returned by PIN validation and derives the name to display.
 */
package no.evvilin.warehouse.screens.staffpin

data class StaffPinUser(
    val id: String,
    val code: String?,
    val firstName: String?,
    val lastName: String?,
) {
    val displayName: String
        get() {
            // Example: firstName "Ana", lastName null gives "Ana"; if both names are null or
            // blank, code is used, then id.
            val fromNames =
                listOfNotNull(firstName, lastName)
                    .joinToString(" ")
                    .takeIf { it.isNotBlank() }
            return fromNames ?: (code ?: id)
        }
}
