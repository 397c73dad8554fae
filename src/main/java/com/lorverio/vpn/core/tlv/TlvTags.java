/*
 * Holds a static registry of tag definitions, keyed by tag number, that TlvBuilder queries for
 * every record it encodes or decodes. The static block fills the registry when the class loads.
 * register replaces any earlier definition with the same tag, lookup returns null for unknown
 * tags, and clear empties the table for every caller at once. The constants name the tag numbers,
 * value types and widths by their own values.
 */
package com.lorverio.vpn.core.tlv;

import java.util.HashMap;

public class TlvTags
{
    /**
     * Each TAG_ constant equals the number in its name; TAG_128_ALT, TAG_1_ALT, TAG_2_ALT and
     * TAG_3_ALT repeat the values of TAG_128, TAG_1, TAG_2 and TAG_3, so they select the same
     * table entry.
     */
    public static final long TAG_19 = 19L;
    public static final long TAG_178 = 178L;
    public static final long TAG_20 = 20L;
    public static final long TAG_138 = 138L;
    public static final long TAG_21 = 21L;
    public static final long TAG_139 = 139L;
    public static final long TAG_32 = 32L;
    public static final long TAG_140 = 140L;
    public static final long TAG_1 = 1L;
    public static final long TAG_2 = 2L;
    public static final long TAG_3 = 3L;
    public static final long TAG_48 = 48L;
    public static final long TAG_49 = 49L;
    public static final long TAG_50 = 50L;
    public static final long TAG_51 = 51L;
    public static final long TAG_53 = 53L;
    public static final long TAG_54 = 54L;
    public static final long TAG_64 = 64L;
    public static final long TAG_81 = 81L;
    public static final long TAG_82 = 82L;
    public static final long TAG_83 = 83L;
    public static final long TAG_84 = 84L;
    public static final long TAG_96 = 96L;
    public static final long TAG_97 = 97L;
    public static final long TAG_98 = 98L;
    public static final long TAG_112 = 112L;
    public static final long TAG_113 = 113L;
    public static final long TAG_114 = 114L;
    public static final long TAG_115 = 115L;
    public static final long TAG_116 = 116L;
    public static final long TAG_117 = 117L;
    /**
     * TYPE_ values match the type codes in TlvTagDef and the case labels in TlvBuilder.
     */
    public static final int TYPE_0 = 0;
    public static final long TAG_118 = 118L;
    public static final int TYPE_1 = 1;
    public static final long TAG_128 = 128L;
    public static final int TYPE_2 = 2;
    public static final long TAG_128_ALT = 128L;
    public static final int TYPE_4 = 4;
    public static final long TAG_129 = 129L;
    public static final int SIZE_1 = 1;
    public static final long TAG_130 = 130L;
    public static final int SIZE_2 = 2;
    public static final long TAG_131 = 131L;
    public static final int SIZE_3 = 3;
    public static final long TAG_132 = 132L;
    public static final long TAG_1_ALT = 1L;
    public static final long TAG_133 = 133L;
    public static final long TAG_2_ALT = 2L;
    public static final long TAG_134 = 134L;
    public static final long TAG_3_ALT = 3L;
    public static final long TAG_135 = 135L;
    public static final long TAG_4 = 4L;
    public static final long TAG_136 = 136L;
    public static final long TAG_5 = 5L;
    public static final long TAG_32791 = 32791L;
    public static final long TAG_6 = 6L;
    public static final long TAG_32792 = 32792L;
    public static final long TAG_7 = 7L;
    public static final long TAG_147 = 147L;
    public static final long TAG_8 = 8L;
    public static final long TAG_148 = 148L;
    public static final long TAG_9 = 9L;
    public static final long TAG_149 = 149L;
    public static final long TAG_10 = 10L;
    public static final long TAG_150 = 150L;
    public static final long TAG_11 = 11L;
    public static final long TAG_151 = 151L;
    public static final long TAG_12 = 12L;
    public static final long TAG_152 = 152L;
    public static final long TAG_13 = 13L;
    public static final long TAG_160 = 160L;
    public static final long TAG_14 = 14L;
    public static final long TAG_163 = 163L;
    public static final long TAG_15 = 15L;
    public static final long TAG_161 = 161L;
    public static final long TAG_16 = 16L;
    public static final long TAG_162 = 162L;
    public static final long TAG_17 = 17L;
    public static final long TAG_176 = 176L;
    public static final long TAG_18 = 18L;
    public static final long TAG_177 = 177L;

    /**
     * Declared before the static block so that it is initialized first; otherwise the register
     * calls below would find it null and throw NullPointerException.
     */
    private static HashMap<Long, TlvTagDef> tagTable = new HashMap();

    /**
     * A later registration of the same tag replaces the earlier one, so the order of the static
     * block decides which definition wins.
     */
    public static void register(TlvTagDef tlvTag)
    {
        tagTable.put(Long.valueOf(tlvTag.getTag()), tlvTag);
    }

    public static TlvTagDef lookup(long tag) {
        return tagTable.get(Long.valueOf(tag));
    }

    /**
     * This also removes the definitions from the static block, which do not come back because the
     * block runs only once; afterwards lookup returns null, and TlvBuilder rejects or skips every
     * tag until new ones are registered.
     */
    public static void clear()
    {
        tagTable.clear();
    }

    static {
        register(TlvTagDef.create(1, (short)1));
        register(TlvTagDef.create(2, (short)1));
        register(TlvTagDef.create(3, (short)1));
        register(TlvTagDef.create(149, (short)1));
        register(TlvTagDef.create(150, (short)1));
        register(TlvTagDef.createWithLength(81, (short)0, 2));
        register(TlvTagDef.create(84, (short)1));
        register(TlvTagDef.create(96, (short)1));
        register(TlvTagDef.create(97, (short)1));
        register(TlvTagDef.createWithLength(98, (short)0, 2));
        register(TlvTagDef.createWithLength(133, (short)0, 4));
        register(TlvTagDef.createWithLength(82, (short)0, 4));
        register(TlvTagDef.create(134, (short)1));
        register(TlvTagDef.createWithLength(132, (short)0, 4));
        register(TlvTagDef.createWithLength(136, (short)0, 4));
        register(TlvTagDef.createWithLength(4, (short)0, 4));
        register(TlvTagDef.create(5, (short)2));
        register(TlvTagDef.create(6, (short)2));
        register(TlvTagDef.create(7, (short)2));
        register(TlvTagDef.create(8, (short)2));
        // Tag 9 is numeric but is created without a width, so its length stays 0 and matches none
        // of the encoders' width cases; tag 13 below is made the same way.
        register(TlvTagDef.create(9, (short)0));
        register(TlvTagDef.create(10, (short)2));
        register(TlvTagDef.create(11, (short)2));
        register(TlvTagDef.create(12, (short)2));
        register(TlvTagDef.create(13, (short)0));
        register(TlvTagDef.create(14, (short)1));
        register(TlvTagDef.create(15, (short)1));
        register(TlvTagDef.create(16, (short)1));
        register(TlvTagDef.create(17, (short)4));
        register(TlvTagDef.create(18, (short)2));
        register(TlvTagDef.create(19, (short)4));
        register(TlvTagDef.create(20, (short)2));
        register(TlvTagDef.create(21, (short)2));
        register(TlvTagDef.create(32, (short)1));

        // Tags 1, 2 and 3 are registered again with the same type, so the replacement changes
        // nothing.
        register(TlvTagDef.create(1, (short)1));
        register(TlvTagDef.create(2, (short)1));
        register(TlvTagDef.create(3, (short)1));
        register(TlvTagDef.createWithLength(48, (short)0, 4));
        // Tag 128 is made text here and then replaced by the 2-byte numeric definition four lines
        // down, which is the one lookup returns.
        register(TlvTagDef.create(128, (short)1));
        register(TlvTagDef.createWithLength(49, (short)0, 2));
        register(TlvTagDef.createWithLength(50, (short)0, 2));
        register(TlvTagDef.createWithLength(129, (short)0, 2));
        register(TlvTagDef.createWithLength(128, (short)0, 2));
        register(TlvTagDef.createWithLength(51, (short)0, 4));
        register(TlvTagDef.createWithLength(112, (short)0, 4));
        register(TlvTagDef.createWithLength(113, (short)0, 4));
        register(TlvTagDef.createWithLength(114, (short)0, 4));
        register(TlvTagDef.createWithLength(117, (short)0, 4));
        register(TlvTagDef.create(118, (short)1));
        register(TlvTagDef.create(115, (short)1));
        register(TlvTagDef.create(130, (short)1));
        register(TlvTagDef.create(131, (short)1));
        register(TlvTagDef.create(135, (short)1));
        register(TlvTagDef.createWithLength(116, (short)0, 4));
        register(TlvTagDef.create(160, (short)1));
        register(TlvTagDef.create(163, (short)1));
        register(TlvTagDef.create(161, (short)1));
        register(TlvTagDef.createWithLength(162, (short)0, 4));
        register(TlvTagDef.create(151, (short)1));
        register(TlvTagDef.create(152, (short)1));
        // Tags 32791 and 32792 exceed Short.MAX_VALUE: shortValue() wraps 32791 to -32745, which
        // putShort writes as the bytes 0x80 0x17, and an unsigned two-byte read in that byte order
        // gives 32791 back.
        register(TlvTagDef.create(32791L, (short)1));
        register(TlvTagDef.create(32792, (short)1));
        register(TlvTagDef.createWithLength(147, (short)0, 4));
        register(TlvTagDef.createWithLength(148, (short)0, 4));
        register(TlvTagDef.createWithLength(138, (short)0, 4));
        register(TlvTagDef.create(140, (short)1));
        register(TlvTagDef.create(139, (short)1));
        register(TlvTagDef.createWithLength(176, (short)0, 2));
        register(TlvTagDef.createWithLength(177, (short)0, 2));
        register(TlvTagDef.create(178, (short)1));
    }
}
