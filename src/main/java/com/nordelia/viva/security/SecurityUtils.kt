package com.nordelia.viva.security

import android.content.Context
import android.widget.Toast

import com.nordelia.viva.R

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Encodes a query value as UTF-8 and writes each resulting "+" as "%20".
 */
@Throws(UnsupportedEncodingException::class)
fun String.encodeUrlComponent(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

fun showRefreshingToast(context: Context) = Toast.makeText(
    context,
    context.getText(R.string.einsurance_refreshing_info),
    Toast.LENGTH_SHORT
).show()
