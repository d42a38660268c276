// Stand-in for the host's API.
package fleet.schema.common

import kotlin.reflect.KType
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.serializer

fun schemaForType(type: KType, examples: List<Any?>): SerialDescriptor = serializer(type).descriptor
