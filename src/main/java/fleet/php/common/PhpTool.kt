/*
 * Holds one configured PHP tool: its path, plus an optional display name and group.
 */
package fleet.php.common

import kotlinx.serialization.Serializable

@Serializable
data class PhpTool(val path: String, val name: String? = null, val group: String? = null)
