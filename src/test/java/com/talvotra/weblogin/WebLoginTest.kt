/*
 * Tests web login by QR code for a signed-in user. A QR payload is encrypted with the key FlyUtils
 * derives from the licence key, and WebLoginDataManager parses it. The login is then sent over a
 * socket whose emit is captured, stored, and removed by logging the web user out. Last, the web
 * password is updated and reported through a login events listener.
 */
package com.talvotra.weblogin

import com.contus.flycommons.FlyUtils
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Manager
import com.github.nkzawa.socketio.client.Socket
import com.talvotra.api.ChatEventsManager
import com.talvotra.api.ChatManager
import com.talvotra.api.WebLoginDataManager
import com.talvotra.api.chat.LoginEventsListener
import com.talvotra.test.SdkTest
import com.talvotra.utils.UpDateWebPassword
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.ChatServer
import java.net.URI

class WebLoginTest : SdkTest() {
    /**
     * Computed on each read from the licence key; the same key builds the QR text and decrypts the
     * credential sent back.
     */
    private val key get() = FlyUtils.keyText(licenseKey, 3)

    @Test
    fun webLoginByQrCodeThenLoggedOutAndPasswordChanged() {
        signIn("alice")
        val qr = FlyUtils.encryptAPIString("""{"token":"web-token-1","browser":"Firefox","platform":"Linux"}""", key)
        val login = WebLoginDataManager.getBarcodeResult(qr)
        // getBarcodeResult is expected to map token, browser and platform to qrUniqeToken,
        // webBrowserName and osName.
        assertEquals(listOf("web-token-1", "Firefox", "Linux"), listOf(login.qrUniqeToken, login.webBrowserName, login.osName))

        val emitted = ArrayList<Pair<String, List<Any?>>>()
        val socket = object : Socket(Manager(URI("http://127.0.0.1:1")), "/") {
            // emit only records the event and its arguments and returns the socket, so nothing is
            // sent.
            override fun emit(event: String, vararg args: Any?): Emitter { emitted.add(event to args.toList()); return this }
        }
        WebLoginDataManager.webLoginProcess(socket, login.qrUniqeToken)
        // single fails the test unless exactly one event was emitted.
        val (event, args) = emitted.single()
        assertEquals("qrlogin", event)
        val sent = JSONObject(args[0] as String)
        assertEquals("web-token-1", sent.getString("public_key"))
        // The id field decrypts with the same key into JSON holding the signed-in user's name and
        // the default password that signIn uses.
        val credential = JSONObject(FlyUtils.decryptAPIString(sent.getString("id"), key))
        assertEquals("alice", credential.getString("username"))
        assertEquals("alice-secret", credential.getString("password"))

        // The login is not stored until insertWebLoginDetails is called.
        assertFalse(WebLoginDataManager.isWebLoginDetailsAvailable(login))
        WebLoginDataManager.insertWebLoginDetails(login)
        assertTrue(WebLoginDataManager.isWebLoginDetailsAvailable(login))
        assertEquals(listOf("web-token-1"), WebLoginDataManager.getWebLoginDetails().map { it.qrUniqeToken })
        ChatManager.logoutWebUser(login.qrUniqeToken)
        // Removal after logoutWebUser is awaited with pumpUntil rather than checked at once.
        pumpUntil { WebLoginDataManager.getWebLoginDetails().isEmpty() }

        val changed = ArrayList<Boolean>()
        ChatEventsManager.attachLoginEventsListener(object : LoginEventsListener {
            override fun connectionFailed(message: String) {}
            override fun connectionSuccess() {}
            override fun onWebChatPasswordChanged(isError: Boolean) { changed.add(isError) }
        })
        val password = UpDateWebPassword().upDatePassword()
        pumpUntil { changed.isNotEmpty() }
        assertEquals(listOf(false), changed)
        // upDatePassword returns the new password, and ChatServer is expected to hold it for
        // alice's jid.
        assertEquals(password, ChatServer.webPasswords[jid("alice")])
    }
}
