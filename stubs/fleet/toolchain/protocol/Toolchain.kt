// Stand-in for the host's API.
package fleet.toolchain.protocol

import fleet.api.FileAddress
import fleet.toolchain.protocol.ToolchainDescription.ToolchainPropertiesDomain
import fleet.util.openmap.SerializableKey
import fleet.util.openmap.SerializableOpenMap
import kotlinx.serialization.builtins.serializer

data class ToolchainKind(val id: String)

data class ToolchainDescription(val address: FileAddress, val name: String, val properties: SerializableOpenMap<ToolchainPropertiesDomain>) {
  interface ToolchainPropertiesDomain

  companion object {
    val emptyProperties = SerializableOpenMap<ToolchainPropertiesDomain>()
  }
}

private val groupKey = SerializableKey<String, ToolchainPropertiesDomain>("group", String.serializer())

fun SerializableOpenMap<ToolchainPropertiesDomain>.withGroup(group: String?) = if (group == null) this else assoc(groupKey, group)

val SerializableOpenMap<ToolchainPropertiesDomain>.group: String? get() = get(groupKey)
