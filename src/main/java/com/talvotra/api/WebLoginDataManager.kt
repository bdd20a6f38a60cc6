package com.talvotra.api

import android.util.Log
import com.contus.flycommons.FlyUtils
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Prefs
import com.contus.flycommons.TAG
import com.talvotra.FlyDatabaseManager
import com.talvotra.model.WebLogin
import com.talvotra.utils.Utils
import com.github.nkzawa.socketio.client.Ack
import com.github.nkzawa.socketio.client.Socket
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/** WebLoginDataManager handles all the operations performed with the received QR Login message object and also manage all action related to QR Login flow.  */
object WebLoginDataManager {

    /**
     * get the Barcode result and builds as a webLogin object
     *
     * @param barcodeResult the barcode result
     * @return returns the webLogin object
     */
    @JvmStatic
    fun getBarcodeResult(barcodeResult: String): WebLogin {
        val licenseKey = FlyUtils.keyText(Prefs.getString("licenseKey"), 3)
        val decryptedData = FlyUtils.decryptAPIString(barcodeResult, licenseKey)
        val decodedMessageBody = Utils.getUtfDecodedText(decryptedData)
        val decodedResponseObject = JSONObject(Utils.returnEmptyStringIfNull(decodedMessageBody))
        val webLogin = WebLogin()
        webLogin.qrUniqeToken = decodedResponseObject.getString("token")
        webLogin.webBrowserName = decodedResponseObject.getString("browser")
        webLogin.osName = decodedResponseObject.getString("platform")
        webLogin.lastLoginTime = deviceLocalTime
        return webLogin
    }

    /**
     * @return returns the device local time
     */
    private val deviceLocalTime: String get() {
        val df: DateFormat = SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss a", Locale.getDefault())
        return df.format(Date())
    }

    /**
     * insert the webLogin details to the DB
     *
     * @param webLogin params contains the webLogin details
     */
    @JvmStatic
    fun insertWebLoginDetails(webLogin: WebLogin) {
        FlyDatabaseManager.WEBLOGIN_INSTANCE.insertLoginDetails(webLogin)
    }

    /**
     * checks whether the webLogin details already available or not
     *
     * @param webLogin params contains the webLogin details
     * @return returns the checked conditions
     */
    @JvmStatic
    fun isWebLoginDetailsAvailable(webLogin: WebLogin): Boolean {
        return FlyDatabaseManager.WEBLOGIN_INSTANCE.isAlreadyAvailable(
            webLogin.qrUniqeToken,
            webLogin.webBrowserName,
            webLogin.osName
        )
    }

    /**
     * @return returns all the available webLogin details in the list
     */
    @JvmStatic
    fun getWebLoginDetails(): List<WebLogin> {
        return FlyDatabaseManager.WEBLOGIN_INSTANCE.loginDetailsList
    }

    /**
     * delete the all the webLogin details from the DB
     */
    @JvmStatic
    fun webLoginDetailsCleared() {
        FlyDatabaseManager.WEBLOGIN_INSTANCE.deleteAllLoginDetails()
    }

    /**
     * process the webLogin flow after successful scanning of QR Code, emit the encrypted user credential together with the web token over the socket
     *
     * @param mSocket the socket object of the current connected socket
     * @param token   the token send from the web
     */
    @JvmStatic
    fun webLoginProcess(mSocket: Socket?, token: String?) {
        val credentialObject = JSONObject()
        try {
            credentialObject.put("username", Prefs.getString("username"))
            credentialObject.put("password", Prefs.getString("password"))
            credentialObject.put("socketId", mSocket!!.id())
            val licenseKey =
                FlyUtils.keyText(Prefs.getString("licenseKey"), 3)
            val encryptedCredential =
                FlyUtils.encryptAPIString(credentialObject.toString(), licenseKey)
            val emitObject = JSONObject()
            emitObject.put("id", encryptedCredential)
            emitObject.put("public_key", token)
            LogMessage.d(TAG, "#qrlogin weblogin emit object prepared")
            mSocket.emit("qrlogin", emitObject.toString(), Ack { args ->
                Log.d("IOSOCKET", Arrays.toString(args))
            })
            LogMessage.e(TAG, "Emit Success")
        } catch (e: JSONException) {
            LogMessage.e(TAG, e)
        }
    }
}
