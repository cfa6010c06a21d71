/*
 * Serializable singleton with no fields, so it carries no arguments when serialized.
 */
package no.evvilin.warehouse.screens.counting

import kotlinx.serialization.Serializable

@Serializable internal object CountTaskListRoute
