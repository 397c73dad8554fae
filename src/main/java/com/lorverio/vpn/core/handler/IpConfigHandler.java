/*
 * Turns a set-IP reply into the client's tunnel addressing. The reply's data is decoded as TLV. A
 * failed decode disconnects and returns -1. A non-empty result in tag 4 is a failure: it is logged
 * and every registered observer is told, and the shared config is left unchanged. Otherwise the
 * local address, mask, server address, port and DNS servers are read and written into the
 * BYODVPNConnectionConfig singleton, and a success entry is stored through the LogModel DAO. Any
 * exception is printed and swallowed, and the method returns 0.
 */
package com.lorverio.vpn.core.handler;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.SetIpReplyMessage;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.tlv.TlvBuilder;
import com.lorverio.vpn.core.tlv.TlvByteUtil;
import com.lorverio.vpn.core.tlv.TlvContainer;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.util.BroadCastUtil;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.WisdombudUtil;
import com.lorverio.vpnapi.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles a set-IP reply message and stores the assigned addresses
 * in the connection config.
 *
 * @see MessageHandler
 */
public class IpConfigHandler implements MessageHandler {
    /**
     * Reassigned at the start of every handle call, so it holds nothing meaningful from one
     * message to the next.
     */
    private Dao<LogModel, Long> logDao;

    @Override
    public int handle(BYODMessage message) {
        try {
            // The DAO is fetched before anything else so that both the failure branch and the
            // success branch can write LogModel rows.
            logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
            // The cast assumes the dispatcher sends only SetIpReplyMessage here. Any other type
            // throws ClassCastException, which the outer catch swallows, and the method returns 0.
            SetIpReplyMessage setIpReplyMessage = (SetIpReplyMessage) message;
            byte[] packet = setIpReplyMessage.getData();
            TlvContainer tlvContainer = TlvBuilder.decodeAll(packet);
            // A null container means the payload could not be decoded. This is the only path that
            // returns -1, and it tears the connection down first.
            if (tlvContainer == null) {
                CoreInterface.disconnect();
                BroadCastUtil.sendResultBroadCast(HSVpnApi.getContext().getString(R.string.connect_failure));
                return -1;
            }
            // Tag 4 carries a result code. An empty or missing value means success, and control
            // falls through to the address parsing.
            String result = tlvContainer.getStringValue(4L);
            //Build IP failed
            if (null != result && !"".equals(result)) {
                // A non-numeric result makes parseLong throw. The outer catch then skips both the
                // log entry and the observer feedback.
                int errorCode = (int) Long.parseLong(result);
                String status = "";
                String msgString = "";
                // Only -11 gets a status ("revalidate") and a message text. Any other code leaves
                // both as empty strings, but observers are still notified.
                switch (errorCode) {
                    case -11:
                        status = "revalidate";
                        msgString = HSVpnApi.getContext().getString(R.string.failed_to_assign_ip_addresses);
                        break;
                    default:
                        break;
                }
                LogModel errLog = new LogModel();
                errLog.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
                // The stored log text is the same for every error code. The code itself is not
                // recorded.
                errLog.setLogContent(HSVpnApi.getContext().getString(R.string.failed_to_assign_ip_addresses));
                logDao.create(errLog);
                for (BYODObserver observer : BYODObserverManager.observerList) {
                    observer.msgFeedback(BYODMessage.BYOD_SET_IP, status, msgString);
                }
                // Returns 0 even though the IP was not assigned, so the caller does not treat this
                // like the -1 decode failure.
                return 0;
            }
            /*
             * get Local Address
             */
            String localAddress = tlvContainer.getStringValue(7L);
            /*
             * get Local Mask
             */
            String localMask = tlvContainer.getStringValue(11L);
            /*
             * get Server Address
             */
            String serverAddress = tlvContainer.getStringValue(8L);
            /*
             * get Server Port
             */
            String serverPort = tlvContainer.getStringValue(9L);
            /*
             * get Dns
             */
            byte[] nameServersList = TlvBuilder.encodeTag(tlvContainer, 17L);
            /*
             * get MaskPrefixLength
             */
            long nDataMask = TlvByteUtil.ipToLong(localMask);
            int mask = TlvByteUtil.bitCount(nDataMask);
            Log.i("VPN", "MaskPrefixLength " + nDataMask + " " + localMask);
            // A process-wide singleton, so the values set below replace those of any earlier
            // connection.
            BYODVPNConnectionConfig connectionConfig = BYODVPNConnectionConfig.getInstance();
            // Collects the DNS addresses, space-separated, for the success log entry only.
            String dnsIpString = "";
            // When no DNS block is returned, the DNS list is set to null rather than left over
            // from a previous reply.
            if (null != nameServersList) {
                // Drops the first 4 bytes of the tag-17 block and keeps the rest. For example, a
                // 12-byte block leaves 8 bytes, which is two IPv4 servers.
                byte[] nameServers = TlvByteUtil.copyOfRange(nameServersList, 4L, nameServersList.length - 4);
                List<String> dnsList = new ArrayList<String>();
                // Integer division, so a trailing run of fewer than 4 bytes is ignored.
                for (int j = 0; j < nameServers.length / 4; j++) {
                    byte[] dnsBytes = TlvByteUtil.copyOfRange(nameServers, j * 4, 4);
                    String dnsIpv4 = formatIp(dnsBytes);
                    dnsList.add(dnsIpv4);
                    dnsIpString += dnsIpv4 + " ";
                    Log.i("VPN", "GetDns " + dnsIpv4);
                }
                connectionConfig.setDnsList(dnsList);
            } else {
                connectionConfig.setDnsList(null);
            }
            // These values are stored as read. A tag missing from the reply stores whatever
            // getStringValue returned for it.
            connectionConfig.setCltPrivIpv4(localAddress);
            connectionConfig.setNetmaskIpv4(localMask);
            connectionConfig.setSvrUdpPort(serverPort);
            connectionConfig.setSvrPrivIpv4(serverAddress);
            connectionConfig.setCltMaskPrefixLength(mask);
            Log.i("VPN", "MaskPrefixLength " + mask + " all right");
            LogModel setIpSuccessLog = new LogModel();
            setIpSuccessLog.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            setIpSuccessLog.setLogContent(HSVpnApi.getContext().getString(R.string.set_ip_message_success) + " "
                    + HSVpnApi.getContext().getString(R.string.get_priv_ipv4) + localAddress + " "
                    + HSVpnApi.getContext().getString(R.string.get_netmask_ipv4) + localMask + " "
                    + HSVpnApi.getContext().getString(R.string.get_svr_priv_ipv4) + serverAddress + " "
                    + HSVpnApi.getContext().getString(R.string.get_svr_udp_port) + serverPort + " "
                    + HSVpnApi.getContext().getString(R.string.get_dns_ipv4) + dnsIpString);
            logDao.create(setIpSuccessLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads the 4 address bytes as one unsigned number and formats it as a dotted IPv4 string.
     * Byte order is whatever readUnsigned applies.
     */
    private String formatIp(byte[] ipAddress) {
        long ipV4Long = TlvByteUtil.readUnsigned(ipAddress, 0L, 4L);
        return TlvByteUtil.longToIp(ipV4Long);
    }
}
