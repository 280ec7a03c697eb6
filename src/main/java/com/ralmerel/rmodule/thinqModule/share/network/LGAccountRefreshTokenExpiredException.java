/*
 * IOException subtype that callers test for to report an expired refresh token.
 */
package com.ralmerel.rmodule.thinqModule.share.network;

import java.io.IOException;

public class LGAccountRefreshTokenExpiredException extends IOException {
}
