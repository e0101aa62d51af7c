// Stand-in for the host IDE's usage statistics event fields; holds only what this project calls.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.project.Project
import java.util.logging.Logger

abstract class EventField<T> {
  abstract val name: String

  infix fun with(data: T): EventPair<T> = EventPair(this, data)
}

class PrimitiveEventField<T>(override val name: String) : EventField<T>()

class EventPair<T>(val field: EventField<T>, val data: T) {
  override fun toString(): String = "${field.name}=$data"
}

object EventFields {
  @JvmStatic
  inline fun <reified T : Enum<*>> Enum(name: String): EventField<T> = PrimitiveEventField(name)

  @JvmStatic
  inline fun <reified T : Enum<*>> NullableEnum(name: String): EventField<T?> = PrimitiveEventField(name)

  @JvmStatic
  fun Double(name: String): EventField<Double> = PrimitiveEventField(name)

  @JvmStatic
  fun Long(name: String): EventField<Long> = PrimitiveEventField(name)

  @JvmStatic
  fun Int(name: String): EventField<Int> = PrimitiveEventField(name)

  @JvmField
  val Count: EventField<Int> = PrimitiveEventField("count")

  @JvmField
  val Language: EventField<com.intellij.lang.Language?> = PrimitiveEventField("lang")
}

private val LOG = Logger.getLogger("statistics")

/**
 * Events only go to this logger as text, never to the IDE's usage statistics event log; the
 * project appears by name, or as null without one.
 */
private fun write(group: EventLogGroup, eventId: String, project: Project?, data: List<EventPair<*>>) {
  LOG.info("${group.id}/$eventId ${project?.name} ${data.joinToString(" ")}")
}

class EventId(private val group: EventLogGroup, private val eventId: String) {
  fun log(project: Project?) = write(group, eventId, project, emptyList())
}

class EventId1<T>(private val group: EventLogGroup, private val eventId: String, private val field1: EventField<T>) {
  fun log(project: Project?, value1: T) = write(group, eventId, project, listOf(field1 with value1))
}

class EventId2<T1, T2>(private val group: EventLogGroup, private val eventId: String,
                       private val field1: EventField<T1>, private val field2: EventField<T2>) {
  fun log(project: Project?, value1: T1, value2: T2) = write(group, eventId, project, listOf(field1 with value1, field2 with value2))
}

class VarargEventId(private val group: EventLogGroup, private val eventId: String) {
  fun log(project: Project?, vararg pairs: EventPair<*>) = write(group, eventId, project, pairs.toList())

  fun log(project: Project?, pairs: List<EventPair<*>>) = write(group, eventId, project, pairs)
}
