/*
 * Contract for handlers that process one incoming BYODMessage and return an int status.
 */
package com.lorverio.vpn.core.handler;

import com.lorverio.vpn.core.message.BYODMessage;

public interface MessageHandler {
    public int handle(BYODMessage msg);
}
