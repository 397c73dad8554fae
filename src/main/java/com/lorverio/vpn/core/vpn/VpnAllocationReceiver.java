/*
 * Runs a worker thread that decodes queued raw messages and hands each one to the handler chosen
 * by its type. Other code pushes byte arrays in with enqueue. run takes them one at a time,
 * decodes them with MessageDecoder and dispatches them through CommandHandlerFactory, so messages
 * are handled in arrival order on this thread alone.
 */
package com.lorverio.vpn.core.vpn;

import com.lorverio.vpn.core.handler.CommandHandlerFactory;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.MessageDecoder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VpnAllocationReceiver extends Thread{

    public  boolean running = true;


    private BlockingQueue<byte[]> queue = null;

    public VpnAllocationReceiver() {
        queue = new LinkedBlockingQueue<>();
        this.setName("vpn allocation reciever message thread");

    }

    /**
     * The queue has no capacity limit, so put waits only if Integer.MAX_VALUE items are pending.
     */
    public void enqueue(byte[] bytes) throws InterruptedException {
        queue.put(bytes);
    }

    @Override
    public void run() {
        while (running) {
            try {
                // The one-second timeout lets the loop recheck running at least once a second
                // while no messages arrive.
                byte[] bytes = queue.poll(1, TimeUnit.SECONDS);
                if (bytes == null)
                    continue;

                BYODMessage message = MessageDecoder.decode(bytes);
                CommandHandlerFactory.createHandler(message.getType()).handle(message);
            }catch (InterruptedException e){
                // An interrupt ends the thread even while running is still true.
                break;
            }catch (Exception e){
                // One bad message or failed handler is reported and does not end the thread.
                e.printStackTrace();
            }

        }
    }
}
