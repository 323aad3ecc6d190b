/*
 * Turns each incoming UDP datagram into a key-value map for one frame, tagged with the sender
 * address, and passes it down the pipeline. Datagrams whose first two bytes are not 0x6868 are
 * kept as text. The rest are parsed as binary frames: a little-endian address, a command byte and
 * a little-endian length, followed by a body decoded according to the command. The first frame
 * address seen on a channel is remembered in the channel's "num" attribute.
 */
package com.dalrano.matx;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatXDecoder extends MessageToMessageDecoder<DatagramPacket> {
    @Override
    protected void decode(ChannelHandlerContext ctx, DatagramPacket msg, List<Object> out) throws Exception {
        ByteBuf in = msg.content();
        // A datagram with zero or one readable bytes produces no output, since the two-byte header
        // cannot be read.
        if (in.readableBytes() > 1) {  //只有有内容才处理
            Map<String, Object> frame = new HashMap<>();
            frame.put("sender", msg.sender());
            // The header is read big-endian, so the bytes 0x68 0x68 give 0x6868.
            int head = in.readUnsignedShort();
            if (head != 0x6868) {
                byte[] recv = new byte[in.readableBytes()];
                in.readBytes(recv);
                String value = new String(recv, "ISO_8859_1");
                frame.put("msg", value);
            } else {
                int addr = in.readUnsignedShortLE();
                frame.put("addr", addr);
                int commd = in.readByte() & 0xFF;
                frame.put("commd", commd);
                // The fixed-size fields read below throw Netty's IndexOutOfBoundsException if the
                // datagram ends early.
                int length = in.readUnsignedShortLE();
                frame.put("length", length);
                if (commd == 0x84) {
                    frame.put("index", in.readUnsignedShortLE());
                    frame.put("cnum", in.readByte() & 0xFF);
                    // The length counts the 2-byte index and the 1-byte count, so at most length -
                    // 3 bytes are copied; slots past that, or past the end of the datagram, stay
                    // zero.
                    int[] data = new int[length];
                    for (int i = 0; in.isReadable(); i++) {
                        if (i < length - 3) {
                            data[i] = in.readByte() & 0xFF;
                        } else {
                            break;
                        }
                    }
                    frame.put("data", data);
                    //根据长度赋值行列
                    switch (length) {
                        // Each known length is rows * cols + 3, e.g. 75 = 8 * 9 + 3 and 1155 = 24
                        // * 48 + 3; any other length yields 0 rows and 0 cols.
                        case 75:
                            frame.put("row", 8);
                            frame.put("col", 9);
                            break;
                        case 83:
                            frame.put("row", 8);
                            frame.put("col", 10);
                            break;
                        case 679:
                            frame.put("row", 26);
                            frame.put("col", 26);
                            break;
                        case 813:
                            frame.put("row", 18);
                            frame.put("col", 45);
                            break;
                        case 899:
                            frame.put("row", 32);
                            frame.put("col", 28);
                            break;
                        case 1155:
                            frame.put("row", 24);
                            frame.put("col", 48);
                            break;
                        default:
                            frame.put("row", 0);
                            frame.put("col", 0);
                    }
                } else if (commd == 0xFE || commd == 0xFF) {
                    frame.put("firm", in.readUnsignedShortLE());
                    frame.put("soft", in.readUnsignedShortLE());
                    // The 16-byte serial field is decoded one character per byte, with nothing
                    // trimmed.
                    byte[] sn = new byte[16];
                    in.readBytes(sn);
                    frame.put("sn", new String(sn, "ISO_8859_1"));
                    String macAddr = "";
                    for (int i = 0; i < 6; i++) {
                        // Each MAC byte becomes unpadded lowercase hex plus a colon, so 0x0A gives
                        // "a:"; the last colon is cut off below.
                        macAddr += (Integer.toHexString(in.readByte() & 0xFF) + ":");
                    }
                    frame.put("macAddr", macAddr.substring(0, macAddr.length() - 1));
                    // Sampling and matrix fields are read only when six more bytes remain; the
                    // column count is stored under "column", whereas the 0x84 branch uses "col".
                    if (in.readableBytes() >= 6) {
                        frame.put("rate", in.readByte() & 0xFF);
                        frame.put("bit", in.readByte() & 0xFF);
                        frame.put("points", in.readUnsignedShortLE());
                        frame.put("row", in.readByte() & 0xFF);
                        frame.put("column", in.readByte() & 0xFF);
                    }
                } else if (commd == 0x83) {
                    int data = in.readByte() & 0xFF;
                    frame.put("data", data);
                } else {//其它指令先这样处理，有必要针对性的解析
                    byte[] data = new byte[in.readableBytes()];
                    in.readBytes(data);
                    frame.put("data", data);
                }
                // setIfAbsent keeps the address of the first binary frame on this channel; later
                // frames with other addresses do not replace it.
                Attribute<Object> attr = ctx.channel().attr(AttributeKey.valueOf("num"));
                attr.setIfAbsent(addr);
            }
            // Text frames carry only "sender" and "msg"; binary frames carry "sender", "addr",
            // "commd" and "length" plus keys that depend on the command.
            out.add(frame);
        }
    }
}
