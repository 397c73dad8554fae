/*
 * Holds the payload of a received BYOD_RESOURCE_LIST packet, which MessageDecoder sets through
 * setData. encode returns null instead of packet bytes.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

public class ResourceListMessage extends BYODMessage {
    private byte[] data;

    public ResourceListMessage() {
        super();
        this.setType(BYODMessage.BYOD_RESOURCE_LIST);
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] encode() throws SecureVpnException {
        return null;
    }

}
