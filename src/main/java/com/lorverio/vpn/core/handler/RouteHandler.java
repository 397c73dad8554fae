/*
 * Turns a set-route reply into the tunnel's route list. The reply is decoded as TLV, and a failed
 * decode disconnects and returns -1. Otherwise the tag-19 block is split into fixed 12-byte
 * entries, and each entry is parsed into a RouteModel. The resulting list replaces the route list
 * on the shared BYODVPNConnectionConfig singleton, and the route addresses are logged through the
 * LogModel DAO. Exceptions are printed and swallowed, and the method returns 0.
 */
package com.lorverio.vpn.core.handler;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.SetRouteReplyMessage;
import com.lorverio.vpn.core.model.RouteModel;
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
 * Handles a set-route reply message and stores the routes
 * in the connection config.
 *
 * @see MessageHandler
 */
public class RouteHandler implements MessageHandler {
    private Dao<LogModel, Long> logDao;

    @Override
    public int handle(BYODMessage message) {
        try {
            // A fresh DAO is obtained on every call and used only for the log entry at the end.
            logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
            SetRouteReplyMessage setRouteReplyMessage = (SetRouteReplyMessage) message;
            byte[] packet = setRouteReplyMessage.getData();
            TlvContainer tlvContainer = TlvBuilder.decodeAll(packet);
            if (tlvContainer == null) {
                CoreInterface.disconnect();
                BroadCastUtil.sendResultBroadCast(HSVpnApi.getContext().getString(R.string.connect_failure));
                return -1;
            }
            byte[] routeList = TlvBuilder.encodeTag(tlvContainer, 19L);
            // The first 4 bytes of the tag-19 block are dropped, and the rest is the route
            // entries.
            byte[] routeEntries = TlvByteUtil.copyOfRange(routeList, 4L, routeList.length - 4);
            List<RouteModel> routeListSet = new ArrayList<RouteModel>();
            String msg = HSVpnApi.getContext().getString(R.string.set_route_message_success) + " ";
            // Each entry is 12 bytes, and integer division ignores a trailing partial entry. For
            // example, a 28-byte block leaves 24 bytes, which is two routes.
            for (int i = 0; i < routeEntries.length / 12; i++) {
                byte[] bt_route = TlvByteUtil.copyOfRange(routeEntries, i * 12, 12);

                RouteModel route = parseRoute(bt_route);
                routeListSet.add(route);
                msg += route.getRoute() + " ";
            }
            BYODVPNConnectionConfig connectionConfig = BYODVPNConnectionConfig.getInstance();
            // The config's previous route list is replaced, not merged with.
            connectionConfig.setRouteList(routeListSet);
            LogModel routeLog = new LogModel();
            routeLog.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            routeLog.setLogContent(msg);
            logDao.create(routeLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private RouteModel parseRoute(byte[] bt_route) {
        RouteModel route = new RouteModel();
        String gateway = TlvByteUtil.longToIp(TlvByteUtil.readUnsigned(bt_route, 0L, 4L));
        long routeMask = TlvByteUtil.readUnsigned(bt_route, 4, 4);
        long hops = TlvByteUtil.readUnsigned(bt_route, 8, 4);
        String mask = TlvByteUtil.longToIp(routeMask);
        int prefix = TlvByteUtil.bitCount(routeMask);
        route.setRoute(gateway);
        route.setPrefixLength(prefix);
        route.setHops(hops);
        route.setMask(mask);
        return route;
    }
}
