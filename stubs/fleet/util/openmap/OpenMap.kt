// Stand-in for the host's API.
package fleet.util.openmap

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class SerializableKey<T, D>(val name: String, val serializer: KSerializer<T>)

data class SerializableOpenMap<D>(private val entries: Map<String, JsonElement> = emptyMap()) {
  fun <T> assoc(key: SerializableKey<T, D>, value: T) =
    SerializableOpenMap<D>(entries + (key.name to Json.encodeToJsonElement(key.serializer, value)))

  operator fun <T> get(key: SerializableKey<T, D>): T? = entries[key.name]?.let { Json.decodeFromJsonElement(key.serializer, it) }
}
