// Replacement of the maker's common library: its top-level Kotlin helpers (same keys and behaviour as FlyExtensions/FlyUtils).
package com.contus.flycommons

import android.content.Context

@get:JvmName("tagOf")
val Any.TAG: String get() = FlyExtensions.getTAG(this)

fun Any.getTAG(): String = FlyExtensions.getTAG(this)

fun <V> HashMap<String, V>.addMessage(message: String?) = FlyExtensions.addMessage(this, message)

fun <V> HashMap<String, V>.addData(data: Any?) = FlyExtensions.addData(this, data)

fun HashMap<String, *>.getData(): Any? = FlyExtensions.getData(this)

fun HashMap<String, *>.getMessage(): String = this[FlyExtensions.MESSAGE] as? String ?: ""

fun getString(resId: Int): String = FlyExtensions.getString(resId)

fun emptyStringFE(): String = ""

fun String?.returnEmptyIfNull(): String = this ?: ""

fun returnEmptyStringIfNull(value: String?): String = value ?: ""

fun runOnUiThread(block: () -> Unit) = FlyExtensions.runOnUiThread(block)

fun Context.isWritePermissionAllowed(permission: String): Boolean = FlyExtensions.isWritePermissionAllowed(this, permission)

fun getIdFromJid(jid: String): String = FlyUtils.getIdFromJid(jid)

fun encryptProfileString(value: String?): String = value ?: ""

fun decryptProfileString(value: String?): String = FlyUtils.decryptProfileString(value, null)
