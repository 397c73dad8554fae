package com.lorverio.vpn.core.ssl;

import android.util.Log;

import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.NativeClass;
import com.lorverio.vpn.core.tlv.TlvByteUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SslReceiveThread extends Thread {
	public boolean running = true;

	private final BufferedInputStream inputStream;

	private final ByteBuffer buffer;

	private BYODSSLConnectionConfig config;

	public SslReceiveThread(BufferedInputStream inputStream, int bufferSize, BYODSSLConnectionConfig config) {

		this.inputStream = inputStream;
		this.config = config;
		this.buffer = ByteBuffer.allocateDirect(bufferSize);
	}

	@Override
	public void run() {

		byte[] b = new byte[1024 * 24];
		while (running) {
			try {
				int readLength;
				// In GM login mode the native layer supplies both the data and its length,
				// replacing b.
				if (config.getVpnConfig().getGmLogin() != 1) {
					// Read no more than the buffer can take next to a frame still waiting in it.
					readLength = inputStream.read(b, 0, Math.min(b.length, buffer.remaining()));
				} else {
					b = NativeClass.read_message();
					readLength = NativeClass.read_message_length();
				}
				// A read may hold several frames or end inside one: each whole frame is passed on, and
				// the bytes of an unfinished frame stay in the buffer until the next read completes it.
				if (readLength != -1 && readLength != 0) {

					buffer.put(b, 0, readLength);
					((Buffer) buffer).flip();

					while (buffer.remaining() >= 8) {
						byte[] pending = new byte[buffer.remaining()];
						buffer.duplicate().get(pending);
						Log.i("VPN", "SSL接收到服务器消息, 类型:" + TlvByteUtil.readUnsigned(pending, 3, 1));
						HSVpnApi.writeDataToFile("SSL接收到服务器消息, 类型:" + TlvByteUtil.readUnsigned(pending, 3, 1));
						// A frame must start with nibble 2, as header byte 33 does, hold the 8-byte
						// header and declare a length the buffer can hold; else the rest is dropped.
						long messageLength = TlvByteUtil.readUnsigned(pending, 4, 4);
						if (!TlvByteUtil.firstNibbleHex(pending).equals("2")
								|| messageLength < 8 || messageLength > buffer.capacity()) {
							((Buffer) buffer).position(buffer.limit());
							break;
						}
						if (messageLength > pending.length) {
							break;
						}
						byte[] bytes = TlvByteUtil.copyOfRange(pending, 0, messageLength);
						((Buffer) buffer).position(buffer.position() + (int) messageLength);
						BYODSSLConnection.getInstance().receive(bytes);
					}
					buffer.compact();
				} else {
					// Zero-length or end-of-stream reads back off 100 ms instead of spinning.
					Thread.sleep(100);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// After disconnect the loop keeps running until running is cleared.
				BYODSSLConnection.getInstance().disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

}
