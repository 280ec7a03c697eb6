/*
 * An empty final class with no fields or methods, so it carries no data.
 */
package com.nordelia.viva.lge;

public final class SendCommandResponse {
}
