/*
 * Keeps one client keystore file in the app's files directory, along with the identifiers and
 * password it needs, which are read from or saved to preferences. The init block runs its steps in
 * a fixed order: gateway id, then client id, then file name, then password and file, then loading.
 * Each step reads values set by the step before it. Subclasses supply the preference key for the
 * password and a suffix for the file name. Callers check keyStoreLoaded before they use keyStore.
 * createKeyStore replaces the file from certificate material and records the file name in a stored
 * list.
 */
package app.mqtt

import android.content.Context
import android.util.Log
import logging.Logger2
import app.util.AppUtils as VivaUtils
import java.io.File
import java.math.BigInteger
import java.security.KeyStore
import java.security.SecureRandom

abstract class KeyStoreHolder(private val context: Context){
    lateinit var keyStore: KeyStore
    lateinit var keyStorePassword: String
    lateinit var keyStoreFile: File
    lateinit var clientId: String
    lateinit var gatewaySerial: String
    lateinit var gatewayId: String
    private lateinit var  keyStoreName: String
    /**
     * Becomes true only after a successful getIotKeystore, in loadKeyStore or createKeyStore. It
     * stays false when the file is missing or fails to open, and MqttManager also clears it from
     * outside.
     */
    var keyStoreLoaded = false

    init {
        initGatewayId()
        initClientId()
        initKeyStoreName()
        initPaths()
        loadKeyStore()
    }

    /**
     * Turns 128 random bits, a value from 0 to 2^128-1, into base-32 text of at most 26
     * characters. It saves the result under passwordPreferenceKey before returning it, so later
     * runs can open the same file.
     */
    private fun generatePassword(): String{
        return BigInteger(128, SecureRandom()).toString(32).also { VivaUtils.setStringPref(context, passwordPreferenceKey, it) }
    }

    /**
     * Tries to load only when the file already exists. If loading throws, the error is only logged
     * and keyStore stays unassigned. gatewaySerial is assigned only here, so reading it after a
     * failed or skipped load throws.
     */
    private fun loadKeyStore(){
        if(keyStoreExists()){
            if (Logger2.isLoggable(Log.INFO)) Logger2.get().info("Load mqtt keystore")
            try {
                keyStore = IotKeyStores.getIotKeystore(
                    clientId,
                    context.filesDir.absolutePath,
                    keyStoreName,
                    keyStorePassword
                )
                gatewaySerial = VivaUtils.getPref(context, "gatewaySerial")
                keyStoreLoaded = true
            } catch (e: Exception) {
                if (Logger2.isLoggable(Log.INFO)) Logger2.get().info("Not able to load keystore. Requesting a new one: ${e.message}")
            }
        }
    }

    private fun initPaths(){
        // A blank stored value means no password was saved yet, so a new one is generated and
        // saved. This runs before loadKeyStore, which needs the password.
        keyStorePassword = VivaUtils.getPref(context, passwordPreferenceKey)
        if (keyStorePassword.isBlank()) {
            keyStorePassword = generatePassword()
        }
        keyStoreFile = File(context.filesDir, keyStoreName)
    }

    /**
     * Deletes any old file first, so the new keystore is written under the same name. If reopening
     * the new file fails, keyStoreLoaded is cleared and the name is not recorded. On success the
     * name is added to "keystorePathList" only if it is not already there.
     */
    fun createKeyStore(certificate: String, privateKey: String, caCertificate: String?) {
        deleteKeyStore()
        Logger2.get().info("createKeyStore clientId $clientId, path: ${context.filesDir.absolutePath}, keyStoreName $keyStoreName")
        IotKeyStores.createIotKeystore(
            clientId,
            certificate,
            privateKey,
            caCertificate,
            context.filesDir.absolutePath,
            keyStoreName,
            keyStorePassword
        )

        try {
            keyStore = IotKeyStores.getIotKeystore(
                clientId,
                context.filesDir.absolutePath,
                keyStoreName,
                keyStorePassword
            )
        } catch (e: Exception) {
            if (Logger2.isLoggable(Log.INFO)) Logger2.get().info("Not able to create the keystore: ${e.message}")
            keyStoreLoaded = false
            return
        }

        keyStoreLoaded = true
        val keyStorePathList: ArrayList<String> =
                VivaUtils.getStringList(context, "keystorePathList", ArrayList())
        if (!keyStorePathList.contains(keyStoreName)) {
            keyStorePathList.add(keyStoreName)
            VivaUtils.setStringList(context, "keystorePathList", keyStorePathList)
        }
        if (Logger2.isLoggable(Log.INFO)) Logger2.get().info("mqtt keystore created")
    }

    fun deleteKeyStore(){
        val keystoreFile = File(context.filesDir, keyStoreName)
        if (keystoreFile.exists()) {
            keystoreFile.delete()
            if (Logger2.isLoggable(Log.INFO)) Logger2.get().info("mqtt keystore deleted")
        }
    }

    private fun keyStoreExists(): Boolean{
        return File(context.filesDir, keyStoreName).exists()
    }

    private fun initClientId(){
        // Joins the "User ID" preference and gatewayId with a colon. For example, user "u1" and
        // gateway "g7" give "u1:g7".
        clientId = "${VivaUtils.getPref(context, "User ID")}:${gatewayId}"
    }

    private fun initGatewayId(){
        gatewayId = VivaUtils.getPref(context, "GatewayId")
    }

    protected abstract val passwordPreferenceKey: String

    private fun initKeyStoreName(){
        // With the example ids this gives "u1:g7_g7" followed by the subclass suffix, so the
        // gateway id appears twice.
        keyStoreName = "${clientId}_${gatewayId}${keyStoreNameSuffix}"
    }

    protected abstract val keyStoreNameSuffix: String
}
