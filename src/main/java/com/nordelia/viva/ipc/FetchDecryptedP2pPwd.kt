/*
 * Sends an encrypted P2P password to the lambda endpoint API and returns the raw Retrofit response
 * with the decrypted result.
 */
package com.nordelia.viva.ipc

import android.content.Context
import app.api.VivaApi
import retrofit2.Response as ApiResult
import com.nordelia.viva.HttpRequest

suspend fun fetchDecryptedP2pPwd(context: Context, encryptedP2pPwd: String): ApiResult<DecryptP2pPwdResponse> {
    val url = HttpRequest.getLambdaEndpointApi(context)
    val vivaApi = VivaApi.create(url)
    return vivaApi.decryptP2pPwd(DecryptP2pPwdBody(encryptedP2pPwd))
}
