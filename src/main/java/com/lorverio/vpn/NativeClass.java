/*
 * Declares static JNI methods whose bodies are native: encapsulation into caller buffers, tunnel
 * setup and cleanup, message send and read, address queries, and a GM SSL connect with certificate
 * path and password.
 */
package com.lorverio.vpn;

public class NativeClass {
	/**
	 * Each Java array is paired with an explicit length passed as a long.
	 */
	public static native int encap(byte[] userdata, long nFromLen, byte[] encap_buffer,long bufferlen); 
	
	public static native int decap(byte[] userdata, long nFromLen,  byte[] decap_buffer, long bufferlen);
	
	public static native int ipsec_tunnel_init(long open_socket,long auth_socket,byte[] ipsec_tunnel_keys,
															short rx_buffer,short tx_buffer,long pHeartMsg,long nHeartMsgLen);
	public static native void ipsec_tunnel_clean();
	
	public static native int send_message(byte[]  pmessage, int nmessagelen);
	
	public static native String get_server_ip();

	public static native String get_client_ip();
	
	public static native byte[] read_message();

	public static native int read_message_length(); 

	public static native int clearNativeScvpn();
	
	public static native int gmssl_connect(String hostname, int usegm, int gmclient, int port) ;

	public static native void sendGmCertPath(String GmCertPath);

	public static native void sendGmCertPwd(String GmCertPwd);
	
}
