/*
 * Encodes and decodes records made of a two-byte tag, a two-byte value length and a value, using
 * the type registered for each tag in TlvTags and carrying values as strings in TlvItem and
 * TlvContainer. decodeAll splits a byte array into records, stepping over the zero padding that
 * rounds each value up to four bytes, and hands each record to decodeTlv. encodeItem, encodeTag
 * and encodeContainer turn strings back into records in the same layout. countChunks and the two
 * slice methods split an encoded array into pages of whole records no larger than a given size,
 * and findResult reads the first value byte of tags 37 and 38. Every method is static and the
 * class keeps no state of its own.
 */
package com.lorverio.vpn.core.tlv;

import android.util.Log;

import com.lorverio.vpn.util.PhoneMessageUtil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Set;

public class TlvBuilder
{
    private static final String LOG_TAG = "TLVBUILDER";

    /**
     * Counts how many pages of at most length bytes the records in buffer fill, placing records in
     * order and opening a new page when the next one would overflow the current page. Each record
     * is measured as 4 plus its declared value length, without padding, and the scan stops at a
     * record whose header or value runs past the end. Example with length 100 and records of 40,
     * 40 and 40 bytes: the fill reaches 40, then 80, the third would make 120, so it opens page 2
     * and the result is 2. An empty buffer returns 1.
     */
    public static int countChunks(byte[] buffer, int length) {
        int pageCount = 1;
        int pageFill = 0;
        int position = 0;

        while (position < buffer.length) {
            if (position + 4 > buffer.length) {
                break;
            }
            // A record spans the 4 header bytes plus the value length read from its bytes 2 and 3.
            long recordLength = 4L + TlvByteUtil.readUnsigned(buffer, position + 2, 2);
            if (position + recordLength > buffer.length) {
                break;
            }
            // A record larger than length on its own still opens a page: with length 100, a first
            // record of 150 bytes raises the count to 2 and leaves pageFill at 150, so the next
            // record opens page 3.
            if (recordLength + pageFill > length)
            {
                // the record that did not fit opens the next page
                pageFill = (int)recordLength;
                position = (int)(position + recordLength);

                ++pageCount;
            }
            else
            {
                position = (int)(position + recordLength);

                pageFill = (int)(pageFill + recordLength);
            }
        }

        return pageCount;
    }

    /**
     * Scans the records for tags 37 and 38 and folds the first byte of each value into one result
     * code; both default to 1 when absent or empty, and a later record with the same tag
     * overwrites an earlier one. Tag 37 at 1 gives -1, tag 37 equal to tag 38 gives 0, and
     * otherwise tag 38's byte is returned. Examples: 37=0 and 38=0 give 0; 37=0 and 38=5 give 5;
     * 37=2 with no tag 38 gives 1.
     */
    public static long findResult(byte[] packet)
    {
        int valueLength;
        long tag37Value = 1L;
        long tag38Value = 1L;
        long tag;
        // Steps by header plus declared value length with no padding skipped; a truncated header
        // or value ends the scan and keeps the values found so far.
        for (int position = 0; position < packet.length; position += 4 + valueLength)
        {
            if (position + 4 > packet.length) {
                break;
            }
            tag = TlvByteUtil.readUnsigned(packet, position, 2);

            valueLength = (int)TlvByteUtil.readUnsigned(packet, position + 2, 2);
            if (position + 4 + valueLength > packet.length) {
                break;
            }
            byte[] tagvalue = new byte[0];
            switch ((int)tag)
            {
                case 37:
                    // An empty value leaves the default 1 in place.
                    if (valueLength < 1) {
                        break;
                    }
                    tagvalue = TlvByteUtil.copyOfRange(packet, position + 4, valueLength);
                    tag37Value = TlvByteUtil.readUnsigned(tagvalue, 0, 1);

                    break;
                case 38:
                    if (valueLength < 1) {
                        break;
                    }
                    tagvalue = TlvByteUtil.copyOfRange(packet, position + 4, valueLength);
                    tag38Value = TlvByteUtil.readUnsigned(tagvalue, 0, 1);
            }

        }

        // Because 1 is the default, a missing tag 37 and a tag 37 carrying 1 both give -1.
        if (tag37Value == 1L) {
            return -1L;
        }

        if (tag37Value == tag38Value) {
            return 0L;
        }

        return tag38Value;
    }

    /**
     * Copies whole records from offset position onward into a new array while their combined size
     * stays within length, stopping before the first record that would exceed it or that runs past
     * the end of buffer. Sizes are header plus declared value length, as in countChunks. Example
     * with length 100 and records of 40, 40 and 40 from position 0: the first two are copied (80
     * bytes) and the third is left out.
     */
    public static byte[] sliceTlvsUpTo(byte[] buffer, int position, int length)
    {
        // The 65536-byte staging buffer bounds the result; putting more than that throws
        // BufferOverflowException.
        ByteBuffer bbSubBuf = ByteBuffer.allocate(65536);

        int copiedLength = 0;

        while (position < buffer.length) {
            if (position + 4 > buffer.length) {
                break;
            }
            long recordLength = 4L + TlvByteUtil.readUnsigned(buffer, position + 2, 2);
            if (position + recordLength > buffer.length) {
                break;
            }
            if (recordLength + copiedLength > length) {
                break;
            }

            bbSubBuf.put(buffer, position, (int)recordLength);

            position = (int)(position + recordLength);

            copiedLength = (int)(copiedLength + recordLength);
        }

        ((Buffer) bbSubBuf).flip();

        // flip() just above sets the limit to the bytes written, so this array holds exactly the
        // copied records; the cast to Buffer binds the call to Buffer.flip(), which every Java
        // runtime has, rather than a ByteBuffer override that older runtimes lack.
        byte[] subbuffer = new byte[bbSubBuf.limit()];
        bbSubBuf.get(subbuffer);

        return subbuffer;
    }

    public static byte[] sliceTlvsOnPage(byte[] buffer, long line, long length) {
        int recordLength = 0;
        ByteBuffer bbSubBuf = ByteBuffer.allocate(65536);

        int pageFill = 0;

        int currentPage = 1;

        int position = 0;
        while (position < buffer.length) {
            if (position + 4 > buffer.length) {
                break;
            }
            // Same size rule as countChunks: header plus declared value length.
            recordLength = (int)(4L + TlvByteUtil.readUnsigned(buffer, position + 2, 2));
            if (position + recordLength > buffer.length) {
                break;
            }
            if (pageFill + recordLength <= length) {
                bbSubBuf.put(buffer, position, recordLength);

                pageFill += recordLength;
                position += recordLength;
                continue;
            }
            else if (line == currentPage) {
                // The requested page cannot take this record, so its content is final.
                break;
            }

            // start a new page and retry the same TLV on it
            pageFill = 0;
            ((Buffer) bbSubBuf).clear();

            ++currentPage;
        }

        ((Buffer) bbSubBuf).flip();

        byte[] subbuffer = new byte[bbSubBuf.limit()];
        bbSubBuf.get(subbuffer);

        return subbuffer;
    }

    /**
     * Encodes one TlvItem as a record using the type registered for its tag, or returns null for
     * an unregistered tag. The output is tag, length and value, with values padded by zero bytes
     * to a multiple of four so that decodeAll can step over them. Errors in the value string are
     * not caught: a malformed number, a null value or an address with fewer than three dots
     * throws.
     */
    public static byte[] encodeItem(TlvItem item)
    {
        Long tag = Long.valueOf(item.getTag());

        ByteBuffer bbPayload = ByteBuffer.allocate(65536);
        TlvTagDef def = TlvTags.lookup(tag.longValue());
        if (def == null) {
            return null;
        }

        switch (def.getType()) {
            case 0:
                // ByteBuffer writes big-endian by default, so the tag goes out high byte first.
                bbPayload.putShort(tag.shortValue());

                String str = item.getValue();

                // The declared length picks the width, and each numeric value is padded to four
                // bytes. Integer.valueOf parses decimal and the narrowing keeps the low bits, so
                // "300" at width 1 is written as 44. A declared length other than 1, 2 or 4
                // matches no case, and only the tag is written.
                switch (def.getLength())
                {
                    case 1:
                        bbPayload.putShort((short)1);
                        bbPayload.put(Integer.valueOf(str).byteValue());
                        bbPayload.put(Integer.valueOf(0).byteValue());
                        bbPayload.put(Integer.valueOf(0).byteValue());
                        bbPayload.put(Integer.valueOf(0).byteValue());

                        break;
                    case 2:
                        bbPayload.putShort((short)2);
                        bbPayload.putShort(Integer.valueOf(str).shortValue());
                        bbPayload.put(Integer.valueOf(0).byteValue());
                        bbPayload.put(Integer.valueOf(0).byteValue());

                        break;
                    case 4:
                        bbPayload.putShort((short)4);
                        bbPayload.putInt(Integer.valueOf(str).intValue());
                }

                break;
            case 1:
                bbPayload.putShort(tag.shortValue());

                String text = item.getValue();
                byte[] vals;
                try {
                    vals = text.getBytes("utf-8");

                    bbPayload.putShort((short)vals.length);

                    bbPayload.put(vals);

                    // Example: "abcde" is 5 bytes, so 3 zero bytes follow and the record is
                    // 2+2+5+3 = 12 bytes, while the length field still says 5.
                    if (vals.length % 4 != 0) {
                        int skip = 4 - vals.length % 4;
                        for (int icount = 0; icount < skip; icount++)
                            bbPayload.put(Integer.valueOf(0).byteValue());
                    }
                }
                catch (UnsupportedEncodingException e) {
                    // The Java platform guarantees UTF-8 support, so getBytes does not throw here.
                    Log.e("TLVBUILDER", "解析错误!", e);
                }

                break;
            case 2:
                bbPayload.putShort(tag.shortValue());

                String address = item.getValue();

                bbPayload.putShort((short)4);

                // Each step cuts the text before the next dot and keeps the rest; with fewer than
                // three dots, indexOf returns -1 and substring throws
                // StringIndexOutOfBoundsException.
                String octet = address.substring(0, address.indexOf("."));
                bbPayload.put(Integer.valueOf(octet).byteValue());
                address = address.substring(address.indexOf(".") + 1, address.length());

                octet = address.substring(0, address.indexOf("."));
                bbPayload.put(Integer.valueOf(octet).byteValue());
                address = address.substring(address.indexOf(".") + 1, address.length());

                octet = address.substring(0, address.indexOf("."));
                bbPayload.put(Integer.valueOf(octet).byteValue());
                address = address.substring(address.indexOf(".") + 1, address.length());

                bbPayload.put(Integer.valueOf(address).byteValue());

                break;
            case 4:
                bbPayload.putShort(tag.shortValue());

                String list = item.getValue();
                // The element count goes in the length field and each element takes one byte:
                // "1,2,3" gives length 3, bytes 1 2 3 and one pad byte. An empty string splits
                // into one empty element, which Long.valueOf rejects.
                String[] values = list.split(",");
                Long valueslength = Long.valueOf(values.length);

                bbPayload.putShort(valueslength.shortValue());

                for (int icount = 0; icount < values.length; icount++) {
                    bbPayload.put(Long.valueOf(values[icount]).byteValue());
                }
                if (values.length % 4 != 0) {
                    int skip = 4 - values.length % 4;
                    for (int icount = 0; icount < skip; icount++) {
                        bbPayload.put(Integer.valueOf(0).byteValue());
                    }
                }
        }

        ((Buffer) bbPayload).flip();

        byte[] resultbuffer = new byte[bbPayload.limit()];
        bbPayload.get(resultbuffer);

        return resultbuffer;
    }

    /**
     * Encodes the single record for tagNumber, taking its value from data, in the same formats as
     * encodeItem. Logs and returns null for an unregistered tag. For types 0, 1 and 2 a null value
     * from getStringValue throws; for type 4 it returns null.
     */
    public static byte[] encodeTag(TlvContainer data, long tagNumber)
    {
        ByteBuffer bbPayload;
        Long valueSize;
        String str;
        String[] values;
        String octet;
        bbPayload = ByteBuffer.allocate(65536);

        Long tag = Long.valueOf(tagNumber);
        TlvTagDef def = TlvTags.lookup(tag.longValue());
        if (def == null) {
            Log.e("TLVBUILDER", "TLV不存在,Tag=" + tag.longValue());
            return null;
        }

        // Each case writes the same layout as the matching case in encodeItem and encodeContainer,
        // so a format change has to be made in all three methods to keep decodeAll able to read
        // the output.
        switch (def.getType()) {
            case 0:
                String ivalue = "";
                bbPayload.putShort(tag.shortValue());
                ivalue = data.getStringValue(tag.longValue());

                switch (def.getLength()) {
                    case 1:
                        bbPayload.putShort((short)1);
                        bbPayload.put(Integer.valueOf(ivalue).byteValue());
                        bbPayload.put(Integer.valueOf(0).byteValue());
                        bbPayload.put(Integer.valueOf(0).byteValue());
                        bbPayload.put(Integer.valueOf(0).byteValue());

                        break;
                    case 2:
                        bbPayload.putShort((short)2);
                        bbPayload.putShort(Integer.valueOf(ivalue).shortValue());
                        bbPayload.put(Integer.valueOf(0).byteValue());
                        bbPayload.put(Integer.valueOf(0).byteValue());

                        break;
                    case 4:
                        bbPayload.putShort((short)4);
                        bbPayload.putInt(Integer.valueOf(ivalue).intValue());
                }

                break;
            case 1:
                byte[] vals = null;
                bbPayload.putShort(tag.shortValue());

                str = data.getStringValue(tag.longValue());
                try {
                    vals = str.getBytes("utf-8");

                    bbPayload.putShort((short)vals.length);

                    bbPayload.put(vals);

                    if (vals.length % 4 != 0) {
                        int skip = 4 - vals.length % 4;
                        for (int icount = 0; icount < skip; icount++)
                            bbPayload.put(Integer.valueOf(0).byteValue());
                    }
                }
                catch (UnsupportedEncodingException e) {
                    Log.e("TLVBUILDER", "解析错误!", e);
                }

                break;
            case 2:
                bbPayload.putShort(tag.shortValue());

                String address = data.getStringValue(tag.longValue());

                bbPayload.putShort((short)4);

                octet = address.substring(0, address.indexOf("."));
                bbPayload.put(Integer.valueOf(octet).byteValue());
                address = address.substring(address.indexOf(".") + 1, address.length());

                octet = address.substring(0, address.indexOf("."));
                bbPayload.put(Integer.valueOf(octet).byteValue());
                address = address.substring(address.indexOf(".") + 1, address.length());

                octet = address.substring(0, address.indexOf("."));
                bbPayload.put(Integer.valueOf(octet).byteValue());
                address = address.substring(address.indexOf(".") + 1, address.length());

                bbPayload.put(Integer.valueOf(address).byteValue());

                break;
            case 4:
                bbPayload.putShort(tag.shortValue());
                str = data.getStringValue(tag.longValue());
                if (str == null) {
                    return null;
                }
                values = str.split(",");
                valueSize = Long.valueOf(values.length);
                bbPayload.putShort(valueSize.shortValue());

                for (int icount = 0; icount < values.length; icount++) {
                    bbPayload.put(Long.valueOf(values[icount]).byteValue());
                }
                if (values.length % 4 != 0) {
                    int skip = 4 - values.length % 4;
                    for (int icount = 0; icount < skip; icount++) {
                        bbPayload.put(Integer.valueOf(0).byteValue());
                    }
                }
        }
        ((Buffer) bbPayload).flip();

        byte[] resultbuffer = new byte[bbPayload.limit()];
        bbPayload.get(resultbuffer);

        return resultbuffer;
    }

    public static byte[] encodeContainer(TlvContainer data)
    {
        String str;
        String[] values;
        Long valueSize;
        String octet;
        ByteBuffer bbPayload = ByteBuffer.allocate(65536);

        Set tagSet = data.getEntries().keySet();
        Iterator itr = tagSet.iterator();
        while (itr.hasNext()) {
            // Values are looked up by the map key, not by the item's own tag field.
            Long sTag = (Long)itr.next();

            TlvTagDef def = TlvTags.lookup(sTag.longValue());
            if (def != null) {
                String ivalue = "";
                switch (def.getType()) {
                    case 0:
                        bbPayload.putShort(sTag.shortValue());
                        ivalue = data.getStringValue(sTag.longValue());

                        switch (def.getLength()) {
                            case 1:
                                bbPayload.putShort((short)1);
                                bbPayload.put(Integer.valueOf(ivalue).byteValue());
                                bbPayload.put(Integer.valueOf(0).byteValue());
                                bbPayload.put(Integer.valueOf(0).byteValue());
                                bbPayload.put(Integer.valueOf(0).byteValue());

                                break;
                            case 2:
                                bbPayload.putShort((short)2);
                                bbPayload.putShort(Integer.valueOf(ivalue).shortValue());
                                bbPayload.put(Integer.valueOf(0).byteValue());
                                bbPayload.put(Integer.valueOf(0).byteValue());

                                break;
                            case 4:
                                bbPayload.putShort((short)4);
                                bbPayload.putInt(Integer.valueOf(ivalue).intValue());
                        }

                        break;
                    case 1:
                        bbPayload.putShort(sTag.shortValue());

                        str = data.getStringValue(sTag.longValue());
                        try {
                            if (str == null) {
                                // An empty string yields a record with length 0 and no value
                                // bytes, and decodeTlv stores nothing for such a record.
                                str = "";
                            }

                            byte[] vals = str.getBytes("utf-8");

                            bbPayload.putShort((short)vals.length);

                            bbPayload.put(vals);

                            if (vals.length % 4 != 0) {
                                int skip = 4 - vals.length % 4;
                                for (int icount = 0; icount < skip; icount++)
                                    bbPayload.put(Integer.valueOf(0).byteValue());
                            }
                        }
                        catch (UnsupportedEncodingException e) {
                            Log.e("TLVBUILDER", "解析错误!", e);
                        }

                        break;
                    case 2:
                        bbPayload.putShort(sTag.shortValue());

                        String address = data.getStringValue(sTag.longValue());
                        if (address == null) {
                            // Encodes as four zero bytes.
                            address = "0.0.0.0";
                        }

                        bbPayload.putShort((short)4);

                        octet = address.substring(0, address.indexOf("."));
                        bbPayload.put(Integer.valueOf(octet).byteValue());
                        address = address.substring(address.indexOf(".") + 1, address.length());

                        octet = address.substring(0, address.indexOf("."));
                        bbPayload.put(Integer.valueOf(octet).byteValue());
                        address = address.substring(address.indexOf(".") + 1, address.length());

                        octet = address.substring(0, address.indexOf("."));
                        bbPayload.put(Integer.valueOf(octet).byteValue());
                        address = address.substring(address.indexOf(".") + 1, address.length());

                        bbPayload.put(Integer.valueOf(address).byteValue());

                        break;
                    case 4:
                        bbPayload.putShort(sTag.shortValue());
                        str = data.getStringValue(sTag.longValue());
                        values = str.split(",");
                        valueSize = Long.valueOf(values.length);
                        bbPayload.putShort(valueSize.shortValue());

                        for (int icount = 0; icount < values.length; icount++) {
                            bbPayload.put(Long.valueOf(values[icount]).byteValue());
                        }
                        if (values.length % 4 != 0) {
                            int skip = 4 - values.length % 4;
                            for (int icount = 0; icount < skip; icount++) {
                                bbPayload.put(Integer.valueOf(0).byteValue());
                            }
                        }
                }
            }
        }

        ((Buffer) bbPayload).flip();

        byte[] resultbuffer = new byte[bbPayload.limit()];
        bbPayload.get(resultbuffer);

        return resultbuffer;
    }

    /**
     * Parses one record from data, which starts at the tag, and stores its value in container as a
     * string under the tag, together with the name from the tag definition. Returns -1 after
     * logging for an unregistered tag and 0 otherwise; a record with value length 0 adds no entry,
     * whatever its type.
     */
    private static int decodeTlv(TlvContainer container, byte[] data)
    {
        TlvItem item;
        long tag = TlvByteUtil.readUnsigned(data, 0, 2);
        int length = (int)TlvByteUtil.readUnsigned(data, 2, 2);
        byte[] value = TlvByteUtil.copyOfRange(data, 4, length);
        TlvTagDef entry = TlvTags.lookup(tag);

        if (entry == null) {
            Log.e("TLVBUILDER", "不能识别的TLV![" + tag + "]");
            // The message also goes to PhoneMessageUtil.addLog, and the -1 makes decodeAll discard
            // the whole packet.
            PhoneMessageUtil.addLog("Unknown TLV![" + tag + "]");
            return -1;
        }

        switch (entry.getType()) {
            case 0:
                if (length > 0) {
                    item = new TlvItem();
                    item.setTag(tag);
                    // The whole value is read as one unsigned number of length bytes and kept as
                    // decimal text.
                    item.setValue(String.valueOf(TlvByteUtil.readUnsigned(value, 0, length)));
                    item.setName(entry.getName());
                    container.getEntries().put(Long.valueOf(item.getTag()), item);
                }

                break;
            case 1:
                if (length > 0) {
                    try {
                        // Tags built with create() keep the default length 0, never -1, so a
                        // non-empty text value for them takes the second branch and is kept
                        // unchanged.
                        if (entry.getLength() == -1) {
                            item = new TlvItem();
                            item.setTag(tag);
                            item.setValue(new String(value, "utf-8"));
                            item.setName(entry.getName());

                            container.getEntries().put(Long.valueOf(item.getTag()), item);
                        }
                        else if (length > entry.getLength()) {
                            value = TlvByteUtil.copyOfRange(value, 0, length);

                            item = new TlvItem();
                            item.setTag(tag);
                            item.setValue(new String(value, "utf-8"));
                            item.setName(entry.getName());

                            container.getEntries().put(Long.valueOf(item.getTag()), item);
                        }
                        else {
                            // pad with spaces up to the declared length
                            StringBuffer str = new StringBuffer();
                            str.append(new String(value, "utf-8"));

                            // Adds the declared length minus the actual length in spaces: a
                            // declared length of 8 with "abc" (3 bytes) gives "abc" followed by 5
                            // spaces.
                            for (int i = entry.getLength(); i > length; i--) {
                                str.append(' ');
                            }

                            item = new TlvItem();
                            item.setTag(tag);
                            item.setValue(str.toString());
                            item.setName(entry.getName());
                            container.getEntries().put(Long.valueOf(item.getTag()), item);
                        }
                    }
                    catch (UnsupportedEncodingException e) {
                        Log.e("TLVBUILDER", "解析错误!", e);
                    }

                }

                break;
            case 2:
                if (length > 0) {
                    StringBuffer str = new StringBuffer();
                    // Each of the first four value bytes becomes one unsigned decimal part, the
                    // reverse of the type-2 encoder.
                    str.append(TlvByteUtil.readUnsigned(value, 0, 1));
                    str.append(".");
                    str.append(TlvByteUtil.readUnsigned(value, 1, 1));
                    str.append(".");
                    str.append(TlvByteUtil.readUnsigned(value, 2, 1));
                    str.append(".");
                    str.append(TlvByteUtil.readUnsigned(value, 3, 1));

                    item = new TlvItem();
                    item.setTag(tag);
                    item.setValue(str.toString());
                    item.setName(entry.getName());
                    container.getEntries().put(Long.valueOf(item.getTag()), item);
                }

                break;
            case 4:
                if (length > 0) {
                    StringBuffer str = new StringBuffer();
                    // Each byte of value becomes one unsigned decimal item, separated by commas:
                    // bytes 1, 2 and 3 give "1,2,3".
                    for (int i = 0; i < value.length; i++) {
                        if (i != value.length - 1) {
                            str.append(TlvByteUtil.readUnsigned(value, i, 1));
                            str.append(",");
                        }
                        else {
                            str.append(TlvByteUtil.readUnsigned(value, i, 1));
                        }
                    }

                    item = new TlvItem();
                    item.setTag(tag);
                    item.setValue(str.toString());
                    item.setName(entry.getName());

                    container.getEntries().put(Long.valueOf(item.getTag()), item);
                }
        }

        return 0;
    }

    /**
     * Splits in into records and decodes each one into a new container; returns null if any header
     * or declared value runs past the end, or if decodeTlv rejects a tag. An empty array gives an
     * empty container.
     */
    public static TlvContainer decodeAll(byte[] in)
    {
        TlvContainer container = new TlvContainer();

        int position = 0;
        while (position < in.length) {
            if (position + 4 > in.length) {
                return null;
            }
            int valueLength = (int)TlvByteUtil.readUnsigned(in, position + 2, 2);
            if (position + 4 + valueLength > in.length) {
                return null;
            }

            // value is padded to a multiple of 4, plus the 4-byte header
            int alignedLength = valueLength;
            // Example: a 5-byte value is rounded up to 8, giving a 12-byte step; a 4-byte value
            // stays at 4, giving an 8-byte step.
            if (valueLength % 4 != 0) {
                alignedLength += 4 - valueLength % 4;
            }
            alignedLength += 4;

            byte[] record = TlvByteUtil.copyOfRange(in, position, alignedLength);

            if (decodeTlv(container, record) == -1) {
                return null;
            }

            // Advancing by the padded size keeps position on the next tag; stepping by header plus
            // value alone would read padding as a header.
            position += alignedLength;
        }
        return container;
    }
}
