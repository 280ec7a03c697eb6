package com.nordelia.viva.events

/*
 * This entity is used when receiving the rest api response from the cloud
 */
class RestLangKey(val key: String, val args: Array<String>)
