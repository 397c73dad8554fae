/*
 * Processes the server's reply to key negotiation. It decodes the reply's TLV fields and writes
 * the SPI, algorithms, IP compression values and session id into the shared
 * BYODVPNConnectionConfig singleton. On a zero result it closes the SSL link, derives key material
 * from the config's keymat and passes it to the native IPsec tunnel setup. A working tunnel leads
 * to the system VPN consent check and the VPN connection start, while any failure stops services
 * and closes both connections. Every registered BYOD observer is then told the outcome.
 */
package com.lorverio.vpn.core.handler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.NativeClass;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.NewKeyReplyMessage;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.ssl.BYODSSLConnection;
import com.lorverio.vpn.core.tlv.TlvBuilder;
import com.lorverio.vpn.core.tlv.TlvContainer;
import com.lorverio.vpn.core.vpn.BYODVPNConnection;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.util.BroadCastUtil;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.WisdombudUtil;
import com.lorverio.vpnapi.R;

import java.security.MessageDigest;
import java.util.Date;

/**
 * 协商密钥消息处理器
 */
public class NewKeyHandler implements MessageHandler 
{
	/**
	 * Log table access, fetched again at the start of every handle call before any entry is
	 * written.
	 */
	private Dao<LogModel, Long> logDao;
	/**
	 * Loads the native library named encap once, when the class is initialized, so it is present
	 * before the first handle call reaches NativeClass.
	 */
	static 
	{
		System.loadLibrary("encap");
	}
	@Override
	public int handle(BYODMessage msg) 
	{
		try
		{
			logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
			NewKeyReplyMessage message = (NewKeyReplyMessage)msg;
			TlvContainer container = TlvBuilder.decodeAll(message.getData());
			
			// A reply that cannot be decoded ends the connection and broadcasts the
			// connect-failure text; this -1 is the only non-zero return of the method.
			if (container == null) 
			{
				CoreInterface.disconnect();
				BroadCastUtil.sendResultBroadCast(HSVpnApi.getContext().getString(R.string.connect_failure));
				return -1;
			}
			
                       
			// Clears the page text and last record held statically by ResourceListHandler, so
			// resource data from before this negotiation does not carry over.
			ResourceListHandler.html = "";
	        ResourceListHandler.previousRecord = new byte[0];
			
			// result
			int resultInt = (int) Long.parseLong(container.getStringValue(4L));

			// ipcomp - algorithm
			String ipcompAlg = container.getStringValue(129L);
			// ipcomp - cpi
			String ipcompCpi = container.getStringValue(128L);
			  // session id
			 String sessionId = container.getStringValue(51L);
			// spi, data and auth algorithms: read on success only, a failure reply may leave them out
			Long spi = resultInt == 0 ? Long.parseLong(container.getStringValue(48L)) : 0L;
			// data - algorithm
			short encAlg = resultInt == 0 ? Short.parseShort(container.getStringValue(49L)) : 0;
			// auth - algorithm
			short authAlg = resultInt == 0 ? Short.parseShort(container.getStringValue(50L)) : 0;

			// Redirect URL and title (tags 130 and 131) are optional and are only used when the
			// result is zero.
			String redirectUrl = container.getStringValue(130L);
			String redirectTitle = container.getStringValue(131L);

			// The config is written even on failure, in which case the SPI and both algorithms are
			// stored as 0.
			BYODVPNConnectionConfig config = BYODVPNConnectionConfig.getInstance();

			config.setSpi(spi);
			config.setEncAlg(encAlg);
			config.setAuthAlg(authAlg);
			config.setIpcompAlg(ipcompAlg);
			config.setIpcompCpi(ipcompCpi);
			config.setSessionId(sessionId);
			// log
			LogModel logModel = new LogModel();
			logModel.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
			// 0:协商成功; any other result takes the failure branch below
			int ret = resultInt;
			if (resultInt == 0)
			{
				// Both values go to the url_redirect preferences only when the URL is present and
				// the title is non-empty. Otherwise entries left by an earlier reply are removed,
				// so no redirect survives from a previous session.
				if(redirectUrl != null&& redirectTitle != null && redirectTitle.length()>0){
					Context context = HSVpnApi.getContext();
					SharedPreferences sharedPreferences = context.getSharedPreferences("url_redirect", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("url", redirectUrl);
					editor.putString("title", redirectTitle);
					editor.apply();
					Log.d("NewkeyHandler", "url redirect title: "+  redirectTitle + " url: "+ redirectUrl);
				}else{
					Context context = HSVpnApi.getContext();
					SharedPreferences sharedPreferences = context.getSharedPreferences("url_redirect", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.remove("url");
					editor.remove("title");
					editor.apply();
				}

				// 断开和服务器的SSL连接
				BYODSSLConnection.getInstance().disconnect();

				// vpn连接参数
                long localSpi = config.getLocalSpi();
				Long laddr = WisdombudUtil.ip2Long(BYODVPNConnectionConfig.getInstance().getLocalAddress());
				Long raddr = WisdombudUtil.ip2Long(BYODVPNConnectionConfig.getInstance().getServerAddress());
				// 加密密钥
				byte[] keyBuffer = new byte[256];
				// 摘要轮数
		        int size = 10;
		        try
		        {
		        	// Each round writes one 20-byte SHA-1 digest into keyBuffer. With 10 rounds,
		        	// bytes 0 to 199 are filled and bytes 200 to 255 keep their initial zero.
		        	// Round 0 hashes the keymat string.
		        	MessageDigest md = MessageDigest.getInstance("SHA-1");
		        	// 地址索引
					int ix = 0;
					// 重复生成密钥直到密钥长度追够
					do 
					{
						// 密钥生成
						md.reset();
						if(0 == ix) 
						{
				            md.update(BYODVPNConnectionConfig.getInstance().getKeymat().getBytes());
				        }
						else 
						{
							// Later rounds hash everything produced so far. Round 3, for example,
							// hashes bytes 0 to 59 and writes bytes 60 to 79, so each block
							// depends on all earlier ones.
							md.update(keyBuffer, 0, ( ix) * md.getDigestLength());
						}
						// 将密钥存入keybuffer中
						md.digest(keyBuffer, ( ix) * md.getDigestLength(), md.getDigestLength());
						ix++;
					} while( ix < size);
				} 
		        catch (Exception e) 
		        {
					e.printStackTrace();
				}
				// 调native层 - 新建tunnel
		        ret = NativeClass.ipsec_tunnel_init(localSpi, spi, keyBuffer, encAlg, authAlg, laddr.longValue(), raddr.longValue());
			}
	        //返回用户页面 
	        String strType = "failure";
	        String strResult = null;
			// ret is 0 only when both the server result and the native init are 0. If the server
			// sends 5, the failure log ends ":5". If the server sends 0 but the native init fails,
			// it ends ":0".
			if(ret == 0)
			{
				strType = "success";
				strResult = HSVpnApi.getContext().getString(R.string.new_key_message_success1);
				// log
				logModel.setLogContent(HSVpnApi.getContext().getString(R.string.new_key_message_success)+":"+resultInt);
	            logDao.create(logModel);
	            
	            // 密钥协商成功后，开启VPN连接
	        	Intent vpnPrepareIntent = android.net.VpnService.prepare(HSVpnApi.getContext());
	            // A non-null Intent means the user has not yet granted VPN consent. In that case
	            // the consent screen is started for result under
	            // CoreInterface.VpnPrepareRequestCode instead of the connection starting here.
	            if (vpnPrepareIntent != null) 
	            {
	            	HSVpnApi.getActivity().startActivityForResult(vpnPrepareIntent, CoreInterface.VpnPrepareRequestCode);
	            }
	            else 
	            {
	            	CoreInterface.startBYODVPNConnection();
	            }
	        	Log.i("VPN", "ipsec tunnel native init success");
			}
			else
			{
				String feedback = HSVpnApi.getContext().getString(R.string.new_key_message_failure)+":"+resultInt;
				strResult = HSVpnApi.getContext().getString(R.string.new_key_message_failure1);
				// log
	            logModel.setLogContent(feedback);
	            logDao.create(logModel);
	            Log.i("VPN", "ipsec tunnel native init failed");
	            // Errors from stopAllServices are only logged, so the VPN and SSL disconnects
	            // below still run.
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
			}
            //返回用户页面 
			for(BYODObserver observer : BYODObserverManager.observerList)
		    {
		    	// Runs after either branch, with the message type BYOD_NEW_KEY and the success or
		    	// failure text chosen above.
		    	observer.msgFeedback(BYODMessage.BYOD_NEW_KEY, strType, strResult);
		    }
		}
		catch(Exception e)
		{
			// Any exception, such as a wrong message type or an unparsable number, ends handling
			// here. Observer feedback is skipped and the method still returns 0.
			e.printStackTrace();
		}
		return 0;
	}
}
