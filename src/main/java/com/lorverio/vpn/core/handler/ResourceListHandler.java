/*
 * Builds an HTML page of the user's resources from a resource-list message. The TLV block under
 * tag 32792 is normalised, and then a byte cursor walks it record by record. Each record is a name
 * followed by a count of items, and each item is a display name and a URL. The records are turned
 * into table rows, with the first cell spanning all of a name's items. Records that repeat the
 * previous name are merged into the existing row through applyRowspan. Rows accumulate in the
 * static html field, which persists across calls, and the whole table is written to
 * resourceList.html in the app's files directory by saveResourceList.
 */
package com.lorverio.vpn.core.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.ResourceListMessage;
import com.lorverio.vpn.core.task.ReconnectService;
import com.lorverio.vpn.core.tlv.TlvBuilder;
import com.lorverio.vpn.core.tlv.TlvByteUtil;
import com.lorverio.vpn.core.tlv.TlvContainer;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.util.BroadCastUtil;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpnapi.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Handles a resource list message and saves the resources as an HTML table.
 *
 * @see MessageHandler
 */
public class ResourceListHandler implements MessageHandler {

    // merge cells
    public static byte rowspan = 0;

    /**
     * Accumulated table rows. Nothing in this class clears it, so each handle call appends to what
     * earlier calls left and rewrites the file with all of it.
     */
    public static String html = "";

    /**
     * Name bytes of the last record processed, kept across records and calls. A record whose name
     * matches it is merged into the earlier row instead of starting a new one.
     */
    public static byte[] previousRecord = new byte[0];

    private Dao<LogModel, Long> logDao;

    @Override
    public int handle(BYODMessage message) {
        try {
            logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
            ResourceListMessage resourceListMessage = (ResourceListMessage) message;
            byte[] packet = resourceListMessage.getData();
            TlvContainer tlvContainer = TlvBuilder.decodeAll(packet);
            if (tlvContainer == null) {
                CoreInterface.disconnect();
                BroadCastUtil.sendResultBroadCast(HSVpnApi.getContext().getString(R.string.connect_failure));
                return -1;
            }
            // Tag 32792 holds the resource-list block.
            byte[] resourcelist = TlvBuilder.encodeTag(tlvContainer, 32792L);
            // For an empty block the preference updates below are skipped.
            if (null == resourcelist || resourcelist.length == 0)
                ;
            else {
                // Two private preference files are updated. One gets resourceListFlag set to 1,
                // and the other gets reconnectFlag set to ReconnectService.count. Both keys are
                // suffixed with the connection name, so each connection keeps its own values.
                // apply() writes asynchronously.
                SharedPreferences.Editor editor = HSVpnApi.getContext().getSharedPreferences("manageResourceList", Context.MODE_PRIVATE).edit();
                SharedPreferences.Editor reconnectMode = HSVpnApi.getContext().getSharedPreferences("reconnectFlag", Context.MODE_PRIVATE).edit();
                int count = ReconnectService.count;
                HSVpnApi.setResourceListFlag(1);
                HSVpnApi.setIsOpenedResourceList(count);
                editor.putInt("resourceListFlag" + HSVpnApi.getConnactionName(), HSVpnApi.getResourceListFlag());
                reconnectMode.putInt("reconnectFlag" + HSVpnApi.getConnactionName(), HSVpnApi.getIsOpenedResourceList());
                editor.apply();
                reconnectMode.apply();
            }
            // Drops the first 5 bytes of the block and keeps the remaining length - 5 bytes as the
            // record data.
            byte[] resourceValue = TlvByteUtil.copyOfRange(resourcelist, 5, resourcelist.length - 5);
            byte[] tlv_resource_buf = new byte[resourceValue.length];
            int i, j = 0;
            // Copies the data while collapsing each pair of zero bytes into one. For example, 41
            // 00 00 42 becomes 41 00 42, and 00 00 00 X becomes 00 00 X. The last input byte is
            // never copied, and positions past j stay zero because the buffer keeps the original
            // length.
            for (i = 0; i < resourceValue.length - 1; i++, j++) {
                tlv_resource_buf[j] = resourceValue[i];
                if ((resourceValue[i] == 0x00) && (tlv_resource_buf[j] == 0x00) && (resourceValue[i + 1] == 0x00)) {
                    i++;
                }
            }
            char[] resourceBuffer = TlvByteUtil.decodeUtf8(tlv_resource_buf);
            int nPos;
            // The second decoded char is taken as the number of records to read. Its char value is
            // used directly as the loop bound.
            int resourceCount = resourceBuffer[1];

            if (tlv_resource_buf.length > 0) {
                // The record cursor below indexes this copy, which starts one byte later than
                // tlv_resource_buf.
                byte[] resourceBytes = TlvByteUtil.copyOfRange(tlv_resource_buf, 1, tlv_resource_buf.length - 1);
                char[] resourceChars = TlvByteUtil.decodeUtf8(resourceBytes);
                nPos = 0;
                // item count of the current record; this local hides the static field
                byte rowspan = 0;
                for (int resourceIdx = 0; resourceIdx < resourceCount; resourceIdx++) {
                    int nSegLength;
                    byte[] tlv_segment;
                    // For the first record, or after a record that had items, two bytes are
                    // skipped before the name starts. After a record with zero items, the cursor
                    // already sits on the name.
                    if (nPos == 0 || rowspan != 0) {
                        nPos = nPos + 2;
                        nSegLength = TlvByteUtil.zeroTerminatedLength(nPos, resourceBytes);
                        tlv_segment = TlvByteUtil.sliceBytes(nPos, nSegLength, resourceBytes);
                    } else {
                        nSegLength = TlvByteUtil.zeroTerminatedLength(nPos, resourceBytes);
                        tlv_segment = TlvByteUtil.sliceBytes(nPos, nSegLength, resourceBytes);
                    }
                    char[] segment = TlvByteUtil.decodeUtf8(tlv_segment);
                    // The name is HTML-escaped because it is pasted into table markup.
                    String firstColumn = TextUtils.htmlEncode(new String(segment));
                    // The item count sits 3 bytes past the end of the name. It is a signed byte,
                    // so a value above 127 reads as negative and the item loop below does not run.
                    rowspan = resourceBytes[nPos + nSegLength + 3];
                    // Together with the next line, this moves the cursor to one past the count
                    // byte. For example, a name starting at 2 with length 5 puts the count at 10
                    // and leaves the cursor at 11.
                    nPos = nPos + 3 + nSegLength;
                    nPos ++;

                    // there are only title every line
                    if (rowspan == 0) {
                        // A record with no items still gets a one-row entry with an empty link,
                        // unless it repeats the previous record's name.
                        if (!TlvByteUtil.bytesEqual(previousRecord, tlv_segment)) {
                            String merged = "<tr><td rowspan = '1' >" + firstColumn + "</td><td><a href=\"\" target=\"_blank\"></a></td></tr>\n";
                            html = html + merged;
                        }
                    }
                    // For a repeated name, the earlier row's rowspan is enlarged by this record's
                    // item count, so the new link rows stay grouped under the existing name cell.
                    if (TlvByteUtil.bytesEqual(previousRecord, tlv_segment)) {
                        // control the number of rows
                        html = applyRowspan(html, rowspan, firstColumn);
                    }
                    for (int j_num = 0; j_num < rowspan; j_num ++) {
                        // skip tag
                        nPos++;
                        // get display name
                        int nTempPos = nPos;
                        // Each item is a tag byte, a zero-terminated display name, then a
                        // zero-terminated URL. A zero-length name or URL ends the item loop early
                        // for this record.
                        int nPrefixLength = TlvByteUtil.zeroTerminatedLength(nTempPos, resourceBytes);
                        if (0 == nPrefixLength) {
                            break;
                        }
                        byte[] tlv_prefix = TlvByteUtil.sliceBytes(nTempPos, nPrefixLength, resourceBytes);
                        char[] prefixChars = TlvByteUtil.decodeUtf8(tlv_prefix);
                        String resourceLink = TextUtils.htmlEncode(new String(prefixChars));
                        nPos = nPos + nPrefixLength + 1;
                        // get url
                        nTempPos = nPos;
                        // The cursor was moved past the display name and its terminator just
                        // above, so the URL starts here.
                        int nSegmentLength = TlvByteUtil.zeroTerminatedLength(nTempPos, resourceBytes);
                        if (0 == nSegmentLength) {
                            break;
                        }
                        byte[] urlBytes = TlvByteUtil.sliceBytes(nTempPos, nSegmentLength, resourceBytes);
                        char[] urlChars = TlvByteUtil.decodeUtf8(urlBytes);
                        // The cursor stops on the URL's terminator. The "skip tag" increment at
                        // the top of the next item, or the +2 at the next record, steps over it.
                        nTempPos = nPos + nSegmentLength;
                        nPos = nTempPos;
                        String url = new String(urlChars);
                        // When this check returns false, the decoded URL is cut to at most
                        // nSegmentLength chars before escaping.
                        boolean isUrl = TlvByteUtil.containsCjkOrPunctuation(url);
                        if (!isUrl) {
                          url = url.substring(0, Math.min(nSegmentLength, url.length()));
                        }
                        url = TextUtils.htmlEncode(url);
                        if ((url.contains("https://")) || (url.contains("http://")) || (url.contains("HTTPS://")) || (url.contains("HTTP://")) || (url.contains("ftp://")) || (url.contains("FTP://"))) {
                            // Only the first item of a new name opens a row with the spanning name
                            // cell. For example, "Mail" with 2 items gives a row with rowspan '2'
                            // plus the first link, then a second row with just the second link.
                            if (j_num == 0) {
                            if (TlvByteUtil.bytesEqual(previousRecord, tlv_segment)) {
                                String merged = "<tr><td><a href=\"" + url + "\" target=\"_blank\"> " + resourceLink + "</a></td></tr>\n";
                                html = html + merged;
                            } else {
                                String merged = "<tr><td rowspan = '" + rowspan + "' >" + firstColumn + "</td><td><a href=\"" + url + "\" target=\"_blank\"> " + resourceLink + "</a></td></tr>\n";
                                html = html + merged;
                            }
                            } else {
                            String merged = "<tr><td><a href=\"" + url + "\" target=\"_blank\"> " + resourceLink + "</a></td></tr>\n";
                            html = html + merged;
                        }
                        } else {
                            if (j_num == 0) {
                            if (TlvByteUtil.bytesEqual(previousRecord, tlv_segment)) {
                                String merged = "<tr><td><a href=\"http://" + url + "\" target=\"_blank\"> " + resourceLink + "</a></td></tr>\n";
                                html = html + merged;
                            } else {
                                String merged = "<tr><td rowspan = '" + rowspan + "' >" + firstColumn + "</td><td><a href=\"http://" + url + "\" target=\"_blank\"> " + resourceLink + "</a></td></tr>\n";
                                html = html + merged;
                            }
                            } else {
                                String merged = "<tr><td><a href=\"http://" + url + "\" target=\"_blank\"> " + resourceLink + "</a></td></tr>\n";
                                html = html + merged;
                        }
                        }
                    }
                    // Saved only after all items are emitted, so comparisons inside this record
                    // still see the previous record's name.
                    previousRecord = TlvByteUtil.copyBytes(tlv_segment);

                }
                // Writes every row in the static html, including rows from earlier calls. If an
                // exception is thrown before this point, the file is not rewritten.
                saveResourceList(html);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Chooses the name shown in the page header. It uses the stored resource-list user name, or
     * otherwise the connection name up to the first '@' (for example "user@host" gives "user").
     * Any existing file is deleted and replaced with head, rows and footer encoded as UTF-8.
     */
    public void saveResourceList(String html) {
        String resourceListUserName = HSVpnApi.getResourceListUserName();
        Log.i("ResourceListHandler", "userName for binding resource list:" + resourceListUserName);
        String resourceListName = resourceListUserName == null ? HSVpnApi.getConnactionName().split("@")[0] : resourceListUserName;
        String userName = "\n<label class = 'username'>" + TextUtils.htmlEncode(resourceListName) + "</label>\n";
        String filePath = HSVpnApi.getContext().getFilesDir().getPath();
        String fileName = "resourceList" + ".html";
        File resourceList = new File(filePath, fileName);
        if (resourceList.exists()) resourceList.delete();
        // The embedded script runs on load. It sets the heading text to English when the browser
        // language contains "en" and to Chinese otherwise. The escaped user name goes in the
        // header bar.
        String htmlHead = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>\n" +
                "<title>Resource List</title>\n" +
                "<style>\n" +
                "body {\n" +
                "margin: 0px;}\n" +
                "h2 {\n" +
                "text-align: center;\n" +
                "font-size: 20px;}\n" +
                "table {\n" +
                "table-layout:fixed;\n" +
                "width: 80%;\n" +
                "margin: 20px auto;\n" +
                "font-size:18px}\n" +
                "th {\n" +
                "height: 30px;\n" +
                "width: 50%;\n" +
                "text-align:left;\n" +
                "background-color: #e5e5e5;\n" +
                "border-top: 2px solid #e0e0e0;\n" +
                "border-left: 2px solid #e0e0e0;\n" +
                "border-bottom: 2px solid #e0e0e0;}\n" +
                "th:first-child{\n" +
                "width: 20%;}\n" +
                "th:last-child {\n" +
                "border-right: 2px solid #e0e0e0;}\n" +
                "\n" +
                "td {\n" +
                "padding-left: 5px;\n" +
                "border-bottom: 2px solid #e0e0e0;\n" +
                "border-left: 2px solid #e0e0e0;\n" +
                "word-wrap:break-word;}\n" +
                "\n" +
                "tr td:last-child {\n" +
                "border-right: 2px solid #e0e0e0;}\n" +
                "\n" +
                "tr:nth-child(2n){background-color:#fff;} \n" +
                "tr:nth-child(2n+1){ background-color:#eee;}\n" +
                ".header {\n" +
                "width: 100%;\n" +
                "height: 50px;\n" +
                "overflow: hidden;\n" +
                "position: relative;\n" +
                "background-color: #334963;}\n" +
                "\n" +
                ".userMode {\n" +
                "color: white;\n" +
                "position: absolute;\n" +
                "right: 30px;\n" +
                "top: 15px;}\n" +
                "\n" +
                ".userImg {\n" +
                "width: 15px;\n" +
                "height: 15px;}\n" +
                "</style>\n" +
                "\n" +
                "<script type=\"text/javascript\">\n" +
                "\n" +
                "function getName(){\n" +
                "var title = document.getElementsByTagName('h2')[0];\n" +
                "var resourceName = document.getElementsByTagName('th')[0];\n" +
                "var resourceItem= document.getElementsByTagName('th')[1];\n" +
                "var browserLanguage = (navigator.browserLanguage || navigator.language).toLowerCase();\n" +
                "\n" +
                "if(browserLanguage.indexOf('en') > -1){\n" +
                "title.innerHTML = '" + "Resource List" + "';\n" +
                "resourceName.innerHTML = '" + "Resource Name" + "';\n" +
                "resourceItem.innerHTML = '" + "Resource Item" + "';\n" +
                "}\n" +
                "else\n" +
                "{\n" +
                "title.innerHTML = '" + "资源列表" + "';\n" +
                "resourceName.innerHTML = '" + "资源名称" + "';\n" +
                "resourceItem.innerHTML = '" + "资源条目" + "';\n" +
                "}\n" +
                "}\n" +
                "\n" +
                "</script>\n" +
                "</head>\n" +
                "<body onload=\"getName()\">\n" +
                "<div class='header'>\n" +
                "<div class='userMode'>\n" +
                "<img src='./user.png' class='userImg'>" + userName +
                "</div>\n" +
                "</div>\n" +
                "<h2>资源列表</h2>\n" +
                "<table cellspacing=\"0\">\n" +
                "<tbody>";
        String htmlFooter = "</tbody>\n" +
                "</table>\n" +
                "</body>\n" +
                "</html>";
        // Rows go between the opening and closing tbody tags, so the html passed in must contain
        // only tr elements.
        String htmlEN = htmlHead + html + htmlFooter;
        try (FileOutputStream fos = new FileOutputStream(resourceList)) {
            fos.write(htmlEN.getBytes("UTF-8"));
            Log.i("ResourceListHandler", "File Save : " + resourceList.getPath());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the page into lines and edits only lines that mention both the record name and
     * "rowspan", and that pass isResourceTagEnd. On those lines, the first apostrophe marks where
     * the value in rowspan = 'N' starts. That position and the added count go to
     * incrementDigitsAt, and the lines are joined back into one string.
     */
    public String applyRowspan(String content, int rowspan, String listName) {
        Log.i("VPN", "ListName:" + listName + "; rowspan:"+ rowspan);
        String[] lines = content.split("\n");
        for (int i = 0; i < lines.length; i ++) {
            if (lines[i].contains(listName) && lines[i].contains("rowspan")) {
                    if (TlvByteUtil.isResourceTagEnd(lines[i], listName)) {
                        char[] chars = lines[i].toCharArray();
                        int rowspanIndex = lines[i].indexOf("'");
                        lines[i] = String.valueOf(TlvByteUtil.incrementDigitsAt(chars, rowspanIndex, rowspan));
                    }
            }
        }
        String newHtml = TlvByteUtil.joinLines(lines);
        return newHtml;
    }
}
