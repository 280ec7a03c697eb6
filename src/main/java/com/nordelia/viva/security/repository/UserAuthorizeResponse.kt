/*
 * Wraps a single Auth value in a mutable property.
 */
package com.nordelia.viva.security.repository

class UserAuthorizeResponse(var auth: Auth)
