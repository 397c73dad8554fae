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

		this.inputStream = inputStream;;
		this.config = config;
		this.buffer = ByteBuffer.allocateDirect(bufferSize);
	}

	@Override
	public void run() {

		byte[] b = new byte[1024 * 24];
		while (running) {
			try {
				int read_len;
				// In GM login mode the native layer supplies both the data and its length,
				// replacing b.
				if (config.getVpnConfig().getGmLogin() != 1) {
					read_len = inputStream.read(b);
				} else {
					b = NativeClass.read_message();
					read_len = NativeClass.read_message_length();
				}
				// Each read is treated as one whole frame. The buffer is cleared afterwards, so no
				// bytes carry over to the next read.
				if (read_len != -1 && read_len != 0) {

					buffer.put(b, 0, read_len);
					((Buffer) buffer).flip();

					byte[] _b = new byte[buffer.limit()];
					buffer.get(_b);
					Log.i("VPN", "SSL接收到服务器消息, 类型:" + TlvByteUtil.readUnsigned(_b, 3, 1));
					HSVpnApi.writeDataToFile("SSL接收到服务器消息, 类型:" + TlvByteUtil.readUnsigned(_b, 3, 1));
					// A frame must start with nibble 2, as header byte 33 does, hold the 8-byte
					// header and declare a length within this read.
					if (!TlvByteUtil.firstNibbleHex(_b).equals("2")) {
						((Buffer) buffer).clear();
						continue;
					}
					if (_b.length < 8) {
						((Buffer) buffer).clear();
						continue;
					}
					long messageLength = TlvByteUtil.readUnsigned(_b, 4, 4);
					if (messageLength < 0 || messageLength > _b.length) {
						((Buffer) buffer).clear();
						continue;
					}
					// Bytes past the declared length are dropped.
					byte[] bytes = TlvByteUtil.copyOfRange(_b, 0, messageLength);
					BYODSSLConnection.getInstance().receive(bytes);
					((Buffer) buffer).clear();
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
