/*
 * Processes the server's reply to a rekey request. On a zero result it stores the new SPI,
 * algorithms and session values in BYODVPNConnectionConfig, tears down the native IPsec tunnel and
 * builds it again with freshly derived key material. If that succeeds, heartbeat polling restarts.
 * If the native init fails or the server rejects the request, the VPN and SSL connections are
 * closed and ReconnectService is started. The SSL connection is closed in a finally block whatever
 * the outcome.
 */
package com.lorverio.vpn.core.handler;

import android.content.Intent;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.NativeClass;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.ReKeyReplyMessage;
import com.lorverio.vpn.core.ssl.BYODSSLConnection;
import com.lorverio.vpn.core.task.HeartbeatService;
import com.lorverio.vpn.core.task.ReconnectService;
import com.lorverio.vpn.core.tlv.TlvBuilder;
import com.lorverio.vpn.core.tlv.TlvContainer;
import com.lorverio.vpn.core.vpn.BYODVPNConnection;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.util.BroadCastUtil;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.PollingUtils;
import com.lorverio.vpn.util.WisdombudUtil;
import com.lorverio.vpnapi.R;

import java.security.MessageDigest;
import java.util.Date;

/**
 * 更新密钥消息处理器
 */
public class RekeyHandler implements MessageHandler 
{
	/**
	 * Log table access, fetched again on each handle call.
	 */
	private Dao<LogModel, Long> logDao;
	@Override
	public int handle(BYODMessage msg) 
	{
		try
		{
			logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
			try
			{
				ReKeyReplyMessage message = (ReKeyReplyMessage)msg;
				// 重新解析
		        TlvContainer container = TlvBuilder.decodeAll(message.getData());
		        // An undecodable reply disconnects and broadcasts the connect-failure text. The
		        // finally block below still runs before -1 is returned.
		        if (container == null) 
		        {
		        	CoreInterface.disconnect();
		        	BroadCastUtil.sendResultBroadCast(HSVpnApi.getContext().getString(R.string.connect_failure));
		        	return -1;
		        }
		        // 获取RESULT标签
		        int res = (int) Long.parseLong(container.getStringValue(4L));
		        
				// spi, data and auth algorithms: read on success only, a failure reply may leave them out
				Long spi = res == 0 ? Long.parseLong(container.getStringValue(48L)) : 0L;
				// data
				short encAlg = res == 0 ? Short.parseShort(container.getStringValue(49L)) : 0;
				// auth
				short authAlg = res == 0 ? Short.parseShort(container.getStringValue(50L)) : 0;
				// session id
				String sessionId = container.getStringValue(51L);
				// ipcomp
				String ipcompCpi = container.getStringValue(128L);
				// ipcomp algorithm
				String ipcompAlg = container.getStringValue(129L);
		
				// log
				LogModel model = new LogModel();
				model.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
				// VPN连接配置实例
				BYODVPNConnectionConfig config = BYODVPNConnectionConfig.getInstance();
				// 协商成功
				if ( res== 0) {
					 config.setSpi(spi);
		            config.setEncAlg(encAlg);
		            config.setAuthAlg(authAlg);
		            config.setIpcompAlg(ipcompAlg);
		            config.setIpcompCpi(ipcompCpi);
		            config.setSessionId(sessionId);
				}
		        if (res == 0) 
		        {
		        	model.setLogContent(HSVpnApi.getContext().getString(R.string.rekey_message_success)+":"+res);
		            logDao.create(model);
		        	// 本地IP
		        	Long laddr = WisdombudUtil.ip2Long(BYODVPNConnectionConfig.getInstance().getLocalAddress());
					// 远端IP
					Long raddr = WisdombudUtil.ip2Long(BYODVPNConnectionConfig.getInstance().getServerAddress());
					// The existing native tunnel is removed first, then set up again with the new
					// SPI and key.
					NativeClass.ipsec_tunnel_clean();
					
					// 加密密钥
					byte[] keyBuffer = new byte[256];
					// 生成密钥
			        int size = 10;
			        // Same derivation as in NewKeyHandler: 10 chained SHA-1 rounds fill bytes 0 to
			        // 199 of keyBuffer, each round hashing all earlier output, and the remaining
			        // bytes stay zero.
			        try
			        {
			        	MessageDigest md = MessageDigest.getInstance("SHA-1");
			        	// 地址索引
					    int ix = 0;
					    do 
						{
							 md.reset();
							 if( ix== 0){
								 md.update(BYODVPNConnectionConfig.getInstance().getKeymat().getBytes());
						        }
							else 
							{
								md.update(keyBuffer, 0, (ix) * md.getDigestLength());
							}
							md.digest(keyBuffer, ( ix ) * md.getDigestLength(), md.getDigestLength());
							
							ix++;
						} while( ix < size);
					} 
			        catch (Exception e) 
			        {
						e.printStackTrace();
					}
			        int ret = NativeClass.ipsec_tunnel_init(config.getLocalSpi(), spi, keyBuffer, encAlg, authAlg, laddr.longValue(), raddr.longValue());
		    		
					if(ret == 0)
					{
						// Heartbeat polling is restarted only once the new tunnel is up.
						Log.d("RekeyHandler", "ipsec tunnel init success");
						//启动心跳
						PollingUtils.startPollingService(HSVpnApi.getContext(), 0, HeartbeatService.class, "com.lorverio.vpn.core.task.HeartbeatService");
					}
					else 
					{
						try 
						{
							BYODVPNConnection.getInstance().stopAllServices();
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						BYODVPNConnection.getInstance().disconnect();
						BYODSSLConnection.getInstance().disconnect();
						// The reconnect service is stopped first so that the start below creates
						// it afresh instead of reaching an instance that is already running.
						Intent intent = new Intent(HSVpnApi.getContext(), ReconnectService.class);
						//启动自动重连服务
						try
						{
							HSVpnApi.getContext().stopService(intent);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						HSVpnApi.getContext().startService(intent);
					}
		        }
		        else //其他错误断开vpn
		        {
		        	// Server rejection: the result is logged, everything is torn down and
		        	// ReconnectService is started, without the stop step used on native failure.
		        	String error = HSVpnApi.getContext().getString(R.string.rekey_message_failure)+":"+res;
		        	// log
		            model.setLogContent(error);
		            logDao.create(model);
		        	try 
		            {
						BYODVPNConnection.getInstance().stopAllServices();
					} 
		            catch (Exception e) 
		            {
						e.printStackTrace();
					}
		        	BYODVPNConnection.getInstance().disconnect();
		        	BYODSSLConnection.getInstance().disconnect();
		        	//启动自动重连服务
		        	Intent intent = new Intent(HSVpnApi.getContext(), ReconnectService.class);
		        	HSVpnApi.getContext().startService(intent);
		        }
			}
			catch(NumberFormatException e)
			{
				// A result or SPI tag that is not a valid number lands here. The error is only
				// logged and nothing is torn down apart from the SSL disconnect in finally.
				e.printStackTrace();
			}
			finally
			{
				// Runs on every exit from the inner block, including the -1 return, so the SSL
				// connection is always closed after a rekey reply.
				BYODSSLConnection.getInstance().disconnect();
			}
			return 0;
		}	
		catch(Exception e)
		{
			// Catches errors outside the inner block, such as a message of the wrong type. These
			// are logged and the method returns 0.
			e.printStackTrace();
		}
		return 0;
	}
}
