/*
 * Checks MatXDecoder and MatXEncoder together through one EmbeddedChannel. Inbound tests write a
 * UDP packet and read back the map the decoder passes on; the outbound test writes a map and reads
 * the DatagramPacket the encoder makes. Frames are built by frame with the seven-byte header the
 * tests expect. The length field is set apart from the payload size, so a test can claim more or
 * fewer bytes than it sends. JUnit makes a new instance, and so a new channel, for each test, so a
 * channel attribute set in one test does not carry into the next.
 */
package com.dalrano.matx;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.AttributeKey;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class MatXCodecTest {
    /**
     * Serves as both sender and recipient of inbound packets and as the remote of outbound maps,
     * so sender and recipient can be compared with it.
     */
    private static final InetSocketAddress MAT = new InetSocketAddress("127.0.0.1", 1002);
    private final EmbeddedChannel channel = new EmbeddedChannel(new MatXDecoder(), new MatXEncoder());

    /**
     * Header: two 0x68 bytes, little-endian addr, commd, little-endian length. For example
     * frame(0x0102, 0x82, 2, 9, 8) gives 68 68 02 01 82 02 00 09 08.
     */
    private static byte[] frame(int addr, int commd, int length, byte... payload) {
        ByteBuffer frame = ByteBuffer.allocate(7 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) 0x68).put((byte) 0x68).putShort((short) addr).put((byte) commd);
        return frame.putShort((short) length).put(payload).array();
    }

    /**
     * Gives null when the decoder passes nothing on, which the one-byte packet below relies on.
     */
    private Map<?, ?> decode(byte... packet) {
        channel.writeInbound(new DatagramPacket(Unpooled.wrappedBuffer(packet), MAT, MAT));
        return channel.readInbound();
    }

    @Test
    public void textKeepsAllButTwoBytesAndFramesTheirFields() {
        // The leading CR LF is dropped but the trailing one kept, so msg is the packet minus its
        // first two bytes.
        Map<?, ?> text = decode("\r\nHello,127.0.0.1,1002,7\r\n".getBytes(ISO_8859_1));
        assertEquals("Hello,127.0.0.1,1002,7\r\n", text.get("msg"));
        assertEquals(MAT, text.get("sender"));
        assertFalse(text.containsKey("commd"));

        // A frame yields addr, commd, length and the raw payload bytes, and no msg key.
        Map<?, ?> other = decode(frame(0x0102, 0x82, 2, (byte) 9, (byte) 8));
        assertEquals(MAT, other.get("sender"));
        assertEquals(0x0102, other.get("addr"));
        assertEquals(0x82, other.get("commd"));
        assertEquals(2, other.get("length"));
        assertArrayEquals(new byte[]{9, 8}, (byte[]) other.get("data"));
        assertFalse(other.containsKey("msg"));

        // For commd 0x83, data is instead an int taken from the single payload byte.
        assertEquals(1, decode(frame(3, 0x83, 1, (byte) 1)).get("data"));
        assertEquals(0, decode(frame(3, 0x83, 1, (byte) 0)).get("data"));

        // A lone 0x68 is too short for a header and yields no message.
        assertNull(decode((byte) 0x68));
    }

    @Test
    public void matrixLengthGivesRowAndColumn() {
        // Each entry is a length field and the row and column expected for it. Every length but 10
        // is three more than row * col: 75 - 3 = 72 = 8 * 9, and 1155 - 3 = 1152 = 24 * 48. Length
        // 10 gives 0 by 0.
        int[][] sizes = {{75, 8, 9}, {83, 8, 10}, {679, 26, 26}, {813, 18, 45}, {899, 32, 28}, {1155, 24, 48}, {10, 0, 0}};
        byte[] samples = new byte[1200];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (i + 1);
        }
        // Index 5 as two bytes, cnum 1, then 1200 samples valued 1, 2, … wrapping as bytes past
        // 255, more than any length asks for.
        byte[] payload = ByteBuffer.allocate(3 + samples.length).put(new byte[]{5, 0, 1}).put(samples).array();
        for (int[] size : sizes) {
            Map<?, ?> frame = decode(frame(1, 0x84, size[0], payload));
            assertEquals(5, frame.get("index"));
            assertEquals(1, frame.get("cnum"));
            assertEquals(size[1], frame.get("row"));
            assertEquals(size[2], frame.get("col"));
            int[] data = (int[]) frame.get("data");
            // data has as many entries as the length field, not row * col, so the last three slots
            // hold no sample.
            assertEquals(size[0], data.length);
            // The last sample read is number length - 3, read unsigned: for 679 it is 676 & 0xFF =
            // 164, though the byte holds -92.
            assertEquals((size[0] - 3) & 0xFF, data[size[0] - 4]);
            assertEquals(0, data[size[0] - 3]);
        }
        // A packet that ends early leaves the rest of the samples at 0.
        int[] shortData = (int[]) decode(frame(1, 0x84, 75, (byte) 0, (byte) 0, (byte) 1, (byte) 7)).get("data");
        assertEquals(7, shortData[0]);
        assertEquals(0, shortData[1]);
    }

    @Test
    public void infoReadsItsTailOnlyWhenPresent() {
        // 33 bytes: firm and soft as little-endian shorts, a 16-byte serial, a 6-byte MAC (ending
        // at byte 26), then rate, bit, points as a short, row and column (ending at byte 32), plus
        // one extra 0.
        ByteBuffer info = ByteBuffer.allocate(33).order(ByteOrder.LITTLE_ENDIAN);
        info.putShort((short) 0x0102).putShort((short) 0x0203).put("SN00000000000042".getBytes(ISO_8859_1));
        info.put(new byte[]{0x0A, 0x1B, 0x2C, 0x3D, 0x4E, (byte) 0xF0});
        info.put((byte) 10).put((byte) 8).putShort((short) 20).put((byte) 4).put((byte) 5).put((byte) 0);
        for (int commd : new int[]{0xFF, 0xFE}) {
            Map<?, ?> full = decode(frame(42, commd, 33, info.array()));
            assertEquals(0x0102, full.get("firm"));
            assertEquals(0x0203, full.get("soft"));
            assertEquals("SN00000000000042", full.get("sn"));
            // MAC bytes are read unsigned and printed as lowercase hex without padding: 0x0A gives
            // a, 0xF0 gives f0.
            assertEquals("a:1b:2c:3d:4e:f0", full.get("macAddr"));
            assertEquals(10, full.get("rate"));
            assertEquals(8, full.get("bit"));
            assertEquals(20, full.get("points"));
            assertEquals(4, full.get("row"));
            assertEquals(5, full.get("column"));
            // The info size sits under column, while matrix frames use col.
            assertFalse(full.containsKey("col"));
            // A packet that ends right after the tail still gives the matrix size.
            assertEquals(5, decode(frame(42, commd, 32, Arrays.copyOf(info.array(), 32))).get("column"));

            // Length 26 covers the fields only through the MAC, so row and column are left out.
            Map<?, ?> bare = decode(frame(42, commd, 26, Arrays.copyOf(info.array(), 26)));
            assertEquals("a:1b:2c:3d:4e:f0", bare.get("macAddr"));
            assertFalse(bare.containsKey("row"));
            assertFalse(bare.containsKey("column"));
        }
    }

    /**
     * The decoder keeps the addr of the first frame in channel attribute num; text leaves it unset
     * and a later addr, here 9, does not replace 7.
     */
    @Test
    public void onlyTheFirstAddrStaysOnTheChannel() {
        decode("\r\nConfig Mode\r\n".getBytes(ISO_8859_1));
        assertNull(channel.attr(AttributeKey.valueOf("num")).get());
        decode(frame(7, 0x86, 2, (byte) 0xAA, (byte) 0x55));
        decode(frame(9, 0x86, 2, (byte) 0xAA, (byte) 0x55));
        assertEquals(7, channel.attr(AttributeKey.valueOf("num")).get());
    }

    @Test
    public void encoderFramesAnAddressedMapAndSendsTextRaw() {
        Map<String, Object> msg = new HashMap<>();
        msg.put("addr", 0x0102);
        msg.put("commd", 0x05);
        // The header carries this 9 as given, though only one data byte follows.
        msg.put("length", 9);
        msg.put("data", new byte[]{20});
        msg.put("remote", MAT);
        channel.writeOutbound(msg);
        DatagramPacket packet = channel.readOutbound();
        assertEquals(MAT, packet.recipient());
        assertArrayEquals(new byte[]{0x68, 0x68, 0x02, 0x01, 0x05, 9, 0, 20}, ByteBufUtil.getBytes(packet.content()));

        // A map without addr has its data bytes sent as they are, with no header.
        Map<String, Object> text = new HashMap<>();
        text.put("data", "\r\nQuit Config Mode\r\n".getBytes(ISO_8859_1));
        text.put("remote", MAT);
        channel.writeOutbound(text);
        packet = channel.readOutbound();
        assertEquals(MAT, packet.recipient());
        assertEquals("\r\nQuit Config Mode\r\n", packet.content().toString(ISO_8859_1));
    }
}
