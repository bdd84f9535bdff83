package com.ibm.CORBA.ras;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * Formats stream buffers for the trace: 16 bytes a line, each line led by its stream offset, with
 * the printable characters beside the hex and the read position marked by a '*' line.
 */
public final class HexFormatter {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private HexFormatter() {
    }

    /**
     * Formats buf[start..size) of a CDR stream. Offsets are stream positions: offset is the
     * position of start. index is the read position.
     */
    public static String format(byte[] buf, int start, int index, int size, int offset) {
        if (buf == null)
            return "null";
        StringBuffer sb = new StringBuffer();
        sb.append("read position ").append(offset + index - start).append(" of ").append(offset + size - start);
        appendLines(sb, buf, start, Math.min(size, buf.length), offset - start, index);
        return sb.toString();
    }

    /**
     * Formats a chain of buffers, each from 0 to its limit; offsets run on across the chain. The
     * position of current, if it is in the chain, is the read position.
     */
    public static String format(WsByteBuffer[] buffers, WsByteBuffer current) {
        if (buffers == null)
            return "null";
        StringBuffer sb = new StringBuffer();
        int base = 0;
        for (int i = 0; i < buffers.length; i++) {
            WsByteBuffer b = buffers[i];
            if (b == null)
                continue;
            int limit = b.limit();
            byte[] bytes = new byte[limit];
            for (int j = 0; j < limit; j++)
                bytes[j] = b.get(j);
            sb.append("\nbuffer ").append(i).append(" limit ").append(limit);
            if (b == current)
                sb.append(" (current, position ").append(b.position()).append(')');
            appendLines(sb, bytes, 0, limit, base, b == current ? b.position() : -1);
            base += limit;
        }
        return sb.toString();
    }

    private static void appendLines(StringBuffer sb, byte[] buf, int from, int to, int base, int mark) {
        for (int line = from; line < to; line += 16) {
            sb.append('\n');
            String off = Integer.toHexString(base + line);
            for (int k = off.length(); k < 8; k++)
                sb.append('0');
            sb.append(off).append(": ");
            StringBuffer chars = new StringBuffer();
            for (int i = line; i < line + 16; i++) {
                if (i > line && (i - line) % 4 == 0)
                    sb.append(' ');
                if (i < to) {
                    byte x = buf[i];
                    sb.append(HEX[(x >> 4) & 0xF]).append(HEX[x & 0xF]);
                    chars.append(x >= 0x20 && x < 0x7F ? (char) x : '.');
                } else {
                    sb.append("  ");
                }
            }
            sb.append("  ").append(chars);
            if (mark >= line && mark < line + 16) {
                sb.append('\n');
                for (int k = 0; k < 10 + (mark - line) * 2 + (mark - line) / 4; k++)
                    sb.append(' ');
                sb.append('*');
            }
        }
    }
}
