/*
 * Builds an outgoing UDP datagram from a map and addresses it to the InetSocketAddress stored
 * under "remote".
 */
package com.dalrano.matx;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

public class MatXEncoder extends MessageToMessageEncoder<Map> {
    @Override
    protected void encode(ChannelHandlerContext ctx, Map msg, List<Object> out) throws Exception {
        ByteBuf buf = Unpooled.buffer();
        InetSocketAddress remoteHost = (InetSocketAddress) msg.get("remote");
        // Without "addr", the "data" bytes are sent unframed.
        if (!msg.containsKey("addr")) { //字符配置指令没有addr键值对。
            buf.writeBytes((byte[]) msg.get("data"));
        } else {
            int addr = (int) msg.get("addr");
            int commd = (int) msg.get("commd");
            // The frame layout matches what the decoder reads: 0x68 0x68, little-endian address,
            // command byte, little-endian length, then the data.
            buf.writeBytes(new byte[]{0x68,0x68});
            buf.writeShortLE(addr);
            buf.writeByte(commd & 0xFF);
            // The length is written exactly as supplied, not computed from the data array, so the
            // caller must keep the two consistent.
            buf.writeShortLE((int) msg.get("length"));
            buf.writeBytes((byte[]) msg.get("data"));
        }
        DatagramPacket datagramPacket = new DatagramPacket(buf, remoteHost);
        out.add(datagramPacket);
    }
}
