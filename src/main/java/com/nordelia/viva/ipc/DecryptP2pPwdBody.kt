/*
 * Request body with one encrypted p2p password string.
 */
package com.nordelia.viva.ipc

class DecryptP2pPwdBody(val encryptedP2pPwd: String)
