// Replacement of the maker's common library: typing states passed to the typing listeners.
package com.contus.flycommons

@Suppress("EnumEntryName")
enum class TypingStatus { composing, paused, active, gone }
