/*
 * Each chunk read from the stream is added to the shared senderBytes total and copied to its exact
 * length before BYODVPNConnection.sendToServer receives it.
 */
package com.lorverio.vpn.core.vpn;

import com.lorverio.vpn.core.tlv.TlvByteUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads outgoing packets from the given stream and passes them to the VPN connection.
 */
public class VpnAppMessageSender extends Thread {

    public volatile boolean running = true;
    private final InputStream inputStream;

    public VpnAppMessageSender(InputStream inputStream) {
        this.inputStream = inputStream;
        this.setName("vpn send app message thread");
    }

    @Override
    public void run() {
        try {
            while (running) {
                // A new buffer is allocated on each pass, and 65535 bounds how much a single read
                // can return.
                byte[] buffer = new byte[65535];
                int length = inputStream.read(buffer);
                // A read of 0, or -1 at end of stream, does not end the loop; the thread waits 10
                // ms and reads again.
                if (length == 0 || length == -1) {
                    // sleep 10
                    sleep(10);
                    continue;
                }


                BYODVPNConnectionConfig.getInstance().senderBytes += length;
                // send msg
                BYODVPNConnection.getInstance().sendToServer(TlvByteUtil.copyOfRange(buffer,0,length));

            }
        } catch (IOException e) {
            // Both catches sit outside the loop, so an I/O error or an interrupt ends the thread
            // for good.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
