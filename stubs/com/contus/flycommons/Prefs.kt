// Replacement of the maker's common library: Kotlin access to the same store as SharedPreferenceManager.
package com.contus.flycommons

object Prefs {
    private val store: SharedPreferenceManager get() = SharedPreferenceManager.instance

    @JvmStatic fun save(key: String, value: String?) = store.storeString(key, value)
    @JvmStatic fun save(key: String, value: Boolean) = store.storeBoolean(key, value)
    @JvmStatic fun save(key: String, value: Int) = store.storeInt(key, value)
    @JvmStatic fun getString(key: String): String = store.getString(key) ?: ""
    @JvmStatic fun getBoolean(key: String): Boolean = store.getBoolean(key)
    @JvmStatic fun getUserJID(): String = getString("sender_user_jid")
    @JvmStatic fun getAdminUserJID(): String = getString("adminUser")
}
