/*
 * Sends queued packets to the server on its own thread. enqueue adds plain byte arrays, and run
 * takes them in order, encrypts each one with SecurityUtil.msgEncrypt and writes it as one
 * datagram on the shared socket.
 */
package com.lorverio.vpn.core.vpn;

import com.lorverio.vpn.util.SecurityUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VpnTunnelSender extends Thread {

    public volatile boolean running = true;

    private final DatagramSocket socket;

    private BlockingQueue<byte[]> queue = null;

    public VpnTunnelSender(DatagramSocket socket) {
        this.socket = socket;

        // The queue has no capacity limit, so enqueue waits only if Integer.MAX_VALUE items are
        // pending.
        queue = new LinkedBlockingQueue<>();
        this.setName("send message tunnel thread");
    }

    public void enqueue(byte[] bytes) throws InterruptedException {
        queue.put(bytes);
    }
    @Override
    public void run() {

        while (running) {
            try {

                // The one-second timeout lets the loop recheck running while the queue is empty.
                byte[] bytes = queue.poll(1, TimeUnit.SECONDS);


                if (bytes == null)
                    continue;


                // encrypt
                byte[] encryptedText = SecurityUtil.msgEncrypt(bytes, bytes.length);
                //send to server
                DatagramPacket sendPacket = new DatagramPacket(encryptedText,encryptedText.length);

                // The packet carries no address, so the socket must already be connected;
                // DatagramSocket sends it to the connected peer.
                socket.send(sendPacket);
            } catch (SocketException se) {
                // A SocketException is printed and the loop moves on at once, while other failures
                // pause 100 ms first. In both cases the packet that failed is not retried.
                se.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
