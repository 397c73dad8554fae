/*
 * Static helpers for byte, char and string work: hex formatting, array comparison, joining and
 * slicing, big-endian unsigned reads, dotted IPv4 conversion both ways, UTF-8 encoding and
 * decoding, and small parsers for digit pairs and markup tags. The class holds no state, so each
 * method depends only on its arguments. copyUntil and subBytes delegate to copyOfRange, which
 * narrows its long offsets to int before copying.
 */
package com.lorverio.vpn.core.tlv;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TlvByteUtil {

    /**
     * Arrays of different length are unequal at once; otherwise they are compared element by
     * element and the first mismatch returns false. Two empty arrays are equal.
     */
    public static boolean bytesEqual(byte[] listOne, byte[] listTwo) {
        if (listTwo.length == listOne.length) {
            for (int i = 0; i < listOne.length; i++) {
                if (listOne[i] != listTwo[i]) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public static byte[] concat(byte[] listOne, byte[] listTwo) {

        // The result has the first array's bytes followed by the second's, so {1,2} and {3} give
        // {1,2,3}.
        byte[] arr = new byte[listOne.length + listTwo.length];

        for (int i = 0; i < listOne.length; i++) {
            arr[i] = listOne[i];
        }

        for (int i = 0; i < listTwo.length; i++) {

            arr[listOne.length + i] = listTwo[i];
        }


        return arr;
    }

    public static String firstNibbleHex(byte[] b) {

        // Only the upper four bits of the first byte are used, so 0xA5 gives "a"; an empty array
        // throws.
        int high = (b[0] & 0xf0) >> 4;

        return Integer.toHexString(high);

    }

    public static String toSpacedHexString(byte[] b) {

        StringBuffer sb1 = new StringBuffer();

        for (int i = 0; i < b.length; i++) {

            int high = (b[i] & 0xf0) >> 4;

            int low = (b[i] & 0x0f);

            // Each byte gives exactly two lowercase digits and a space, including after the last
            // byte, so {0x0F,0xA0} gives "0f a0 ".
            sb1.append(Integer.toHexString(high)).append(Integer.toHexString(low)).append(" ");
        }

        return sb1.toString();

    }

    public static String toHexString(byte[] b) {

        StringBuffer sb1 = new StringBuffer();

        for (int i = 0; i < b.length; i++) {

            int high = (b[i] & 0xf0) >> 4;

            int low = (b[i] & 0x0f);

            // Same two-digit form without separators, so {0x0F,0xA0} gives "0fa0"; an empty array
            // gives "".
            sb1.append(Integer.toHexString(high)).append(Integer.toHexString(low));
        }

        return sb1.toString();

    }

    public static byte[] copyOfRange(byte[] src, long start, long length) {
        // Both start and length are cast to int before the copy, and System.arraycopy throws when
        // the range runs past src.
        int len = (int) length;

        byte[] outBytes = new byte[len];

        System.arraycopy(src, (int) start, outBytes, 0, len);

        return outBytes;

    }

    /**
     * Copies from start through the first byte equal to delimiter, inclusive. Bytes are signed, so only
     * chars 0 to 127 can match; when none matches the length is -1 and allocation throws
     * NegativeArraySizeException.
     */
    public static byte[] copyUntil(byte[] array, long start, char delimiter) {
        int pos = (int) start;
        int endIndex = -1;

        for (; pos < array.length; pos++) {
            if (array[pos] == delimiter) {
                endIndex = (int) (pos - start) + 1;
                break;
            }
        }

        return copyOfRange(array, start, endIndex);
    }

    public static long readUnsigned(byte[] data, long offset, long len) {
        long value = 0;

        for (int i = 0; i < len; i++) {
            // Bytes are read big-endian, most significant first, so {0x01,0x02} gives 258; with
            // len above 8 the leading bytes are shifted out of the long.
            long nextByte = data[(int) (offset + i)] & 0xff; //convert from signed to unsigned

            value <<= 8;
            value = value | nextByte;
        }

        return value;
    }

    public static long ipToLong(String ipAddr) {

        try {
            long result = 0;

            String firstPart = ipAddr.substring(0, ipAddr.indexOf("."));
            String rest = ipAddr.substring(ipAddr.indexOf(".") + 1, ipAddr.length());
            String secondPart = rest.substring(0, rest.indexOf("."));
            rest = rest.substring(rest.indexOf(".") + 1, rest.length());
            String thirdPart = rest.substring(0, rest.indexOf("."));
            String fourthPart = rest.substring(rest.indexOf(".") + 1, rest.length());

            result = Long.parseLong(firstPart);

            result <<= 8;
            result += Long.parseLong(secondPart);

            result <<= 8;
            result += Long.parseLong(thirdPart);

            result <<= 8;
            result += Long.parseLong(fourthPart);
            return result;
        } catch (Exception ex) {
            return 0;
        }
    }

    public static String longToIp(long ip) {


        StringBuffer result = new StringBuffer();
        result.append((ip & 0xff000000L) >> 24).append(".").
                append((ip & 0x00ff0000) >> 16).append(".").
                append((ip & 0x0000ff00) >> 8).append(".").
                append(ip & 0x000000ff);


        return result.toString();
    }

    public static char[] decodeUtf8(byte[] bytes) {
        Charset cs = Charset.forName("UTF-8");
        ByteBuffer bb = ByteBuffer.allocate(bytes.length);
        bb.put(bytes);
        ((Buffer) bb).flip();
        // Charset.decode replaces malformed input with the replacement character rather than
        // throwing.
        CharBuffer cb = cs.decode(bb);

        // The backing array may be longer than the decoded text; copy only up to the limit.
        char[] chars = new char[cb.limit()];
        cb.get(chars);
        return chars;
    }

    public static byte[] encodeUtf8(char[] chars) {
        Charset cs = Charset.forName("UTF-8");
        CharBuffer cb = CharBuffer.allocate(chars.length);
        cb.put(chars);
        ((Buffer) cb).flip();
        ByteBuffer bb = cs.encode(cb);

        // The backing array may be longer than the encoded bytes; copy only up to the limit.
        byte[] bytes = new byte[bb.limit()];
        bb.get(bytes);
        return bytes;
    }

    public static byte[] sliceBytes(int originalStart, int newLength, byte[] originalBlob) {
        byte[] newBlob = new byte[newLength];
        for (int i = 0; i < newLength; i++) {
            // Throws ArrayIndexOutOfBoundsException when originalStart + newLength exceeds the
            // source length.
            newBlob[i] = originalBlob[i + originalStart];
        }
        return newBlob;
    }

    public static boolean containsCjkOrPunctuation(String s) {
        // The class matches any CJK unified ideograph in the range U+4E00 to U+9FA5 or one of the
        // listed full-width punctuation marks; find() returns true on the first such character
        // anywhere in s.
        String regex = "[\u4e00-\u9fa5|\\！|\\，|\\。|\\（|\\）|\\《|\\》|\\“|\\”|\\？|\\：|\\；|\\【|\\】]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(s);
        return m.find();
    }

    public static char[] copyChars(char[] source) {
        CharBuffer cb = CharBuffer.allocate(source.length);
        cb.put(source);
        ((Buffer) cb).flip();
        // The buffer was sized to the source, so its backing array is a new array with the same
        // contents.
        return cb.array();
    }

    public static byte[] copyBytes(byte[] source) {
        ByteBuffer cb = ByteBuffer.allocate(source.length);
        cb.put(source);
        ((Buffer) cb).flip();
        return cb.array();
    }

    public static boolean charsEqual(char[] listOne, char[] listTwo) {
        if (listTwo.length == listOne.length) {
            for (int i = 0; i < listOne.length; i++) {
                if (listOne[i] != listTwo[i]) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public static int bitCount(long x) {
        int numBits = 32;
        // For a negative odd x the first loop test sees x % 2 == -1, so bit 0 is missed there and
        // this flag adds it back: -1 gives 32.
        boolean lowestBitSet = (x % 2 == -1);
        int count = 0;

        for (int i = 0; i < numBits; i++) {
            // Only the low 32 bits are examined because the loop runs 32 times, so 0xFF gives 8
            // and bits above bit 31 are ignored.
            boolean thisBit = (x % 2 == 1);

            if (thisBit) {
                count++;
            }

            x = x >>> 1; // only shift right one bit, since java longs are 64bits in size.  .
        }

        if (lowestBitSet) {
            count++;
        }

        return count;
    }

    public static String joinLines(String[] lines) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < lines.length; i++) {
            // Every line, the last included, is followed by a newline; an empty array gives "".
            sb.append(lines[i] + "\n");
        }
        return sb.toString();
    }

    public static int parseTwoDigits(char firstChar, char secondChar) {
        int result = 0;
        // The tens digit counts only when it is '1', so ('1','2') gives 12, while ('0','9') and
        // ('2','5') give 9 and 5.
        if (firstChar == '1') {
            result = Character.getNumericValue(firstChar);
        }

        result *= 10;

        result += Character.getNumericValue(secondChar);

        return result;
    }

    public static char[] incrementDigitsAt(char[] dateChars, int monthStart, int value) {
        int digitLoc = monthStart + 2;
        int overflowAmount = 0;
        // When the character two past monthStart is a digit, value is added to it and the carry
        // goes to monthStart+1: "09" plus 3 gives "12". 48 is the code of '0'.
        if (Character.isDigit(dateChars[digitLoc])) {
            int dayInt = Character.getNumericValue(dateChars[digitLoc]);

            dayInt += value;


            int overflow = (dayInt / 10);
            int mod = (dayInt % 10);
            int monthInt = Character.getNumericValue(dateChars[digitLoc - 1]);

            monthInt += overflow;


            dateChars[digitLoc] = (char) (48 + mod);
            dateChars[digitLoc - 1] = (char) (48 + monthInt);
        } else {

            // Otherwise value is added to the digit at monthStart+1; a result of 10 or more moves
            // the character at monthStart+2 to monthStart+3 and writes the tens at monthStart+1
            // and the ones at monthStart+2, so "7x" plus 5 gives "12x".
            int loc = (monthStart + 1);
            int monthInt = Character.getNumericValue(dateChars[loc]);
            monthInt += value;

            overflowAmount = (monthInt / 10);

            if (overflowAmount == 0) {
                dateChars[loc] = (char) (48 + monthInt);
            } else {
                char mod = (char) (48 + (monthInt % 10));
                overflowAmount = 48 + overflowAmount;

                //set last digit
                //shift 1 digit times number of digits until last digit.
                dateChars[monthStart + 3] = dateChars[digitLoc];
                dateChars[digitLoc] = mod;
                dateChars[loc] = (char) overflowAmount;
            }
        }
        return dateChars;
    }

    public static boolean isResourceTagEnd(String resourceInfo, String resource) {
        char[] values = resourceInfo.toCharArray();
        //获取单独resource结束标签的位置>
        int closeTag = resourceInfo.indexOf("/") - (resource.length() + 2);
        Log.i("VPN", "resourceInfo" + values[closeTag]);
        return values[closeTag] == '>';
    }

    public static int zeroTerminatedLength(int startLoc, byte[] bytes) {
        int result = 0;
        // The result is the distance from startLoc to the first zero byte; both branches give the
        // same value. If no zero appears before the final byte, the result stays 0.
        for (int i = startLoc; i < bytes.length - 1; i++) {
            if (bytes[i] == 0 && bytes[i + 1] == 0) {
                result = i - startLoc;
                break;
            } else if (bytes[i] == 0 && bytes[i + 1] != 0) {
                result = i - startLoc;
                break;
            }
        }
        return result;
    }

    public static byte[] subBytes(byte[] src, long start, int length) {
        return copyOfRange(src, start, length);
    }

    public static char[] toHexChars(byte[] b) {
        return toHexString(b).toCharArray();
    }

    public static int hexToInt(char high, char low) {
        // Character.digit returns -1 for a non-hex char, which makes the result negative;
        // ('f','f') gives 255.
        return Character.digit(high, 16) * 16 + Character.digit(low, 16);
    }
}
