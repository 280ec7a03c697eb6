/*
 * Reply whose decryptedP2pPwd connect passes to clientCreate as the password.
 */
package com.nordelia.viva.ipc

class DecryptP2pPwdResponse(val decryptedP2pPwd: String)
