package com.dalrano.matx;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

/**
 * A stand-in for a MatX pressure mat (a device, not rebuilt here), for the tests: it binds UDP
 * host:1002 and plays the mat's side of the frames that MatXDecoder and MatXEncoder define
 * towards the service on 127.0.0.1:2008. What it gets is kept in frames and lines.
 */
public class MatXMat {
    private static final InetSocketAddress SERVICE = new InetSocketAddress("127.0.0.1", 2008);

    public final String host;
    public final int code;
    public final int row;
    public final int col;
    // In AP mode: answers "Quit Config Mode" with "Quit" when true.
    public volatile boolean quits = true;
    public volatile String ssid;
    public volatile String pwd;
    public final BlockingQueue<ByteBuffer> frames = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    private final DatagramSocket socket;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> stream;
    private int period = 100;
    private int index;

    public MatXMat(String host, int code, int row, int col) throws IOException {
        this.host = host;
        this.code = code;
        this.row = row;
        this.col = col;
        socket = new DatagramSocket(new InetSocketAddress(host, 1002));
        Thread listener = new Thread(this::listen);
        listener.setDaemon(true);
        listener.start();
    }

    public void hello() {
        text("Hello," + host + ",1002," + code);
    }

    public void text(String line) {
        send(("\r\n" + line + "\r\n").getBytes(ISO_8859_1));
    }

    public void close() {
        timer.shutdownNow();
        socket.close();
    }

    private void listen() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            byte[] got = Arrays.copyOf(buf, packet.getLength());
            if (got.length > 1 && got[0] == 0x68 && got[1] == 0x68) {
                answer(ByteBuffer.wrap(got).order(ByteOrder.LITTLE_ENDIAN));
            } else {
                answer(new String(got, ISO_8859_1).trim());
            }
        }
    }

    private void answer(String line) {
        lines.add(line);
        if (line.startsWith("Hello,") && line.endsWith("," + code)) {
            send(0x82, new byte[]{(byte) code, (byte) (code >> 8)});
        } else if (line.startsWith("AT+CWJAP_DEF=")) {
            String[] quoted = line.split("\"");
            ssid = quoted[1];
            pwd = quoted[3];
            text(line);
        } else if (line.startsWith("AT+CIPSTART=")) {
            text(line);
        } else if (line.equals("Quit Config Mode") && quits) {
            text("Quit");
        }
    }

    private void answer(ByteBuffer frame) {
        frames.add(frame);
        byte[] data = Arrays.copyOfRange(frame.array(), 7, frame.limit());
        switch (frame.get(4) & 0xFF) {
            case 0x7F:
                send(0xFF, info());
                break;
            case 0x7E:
                send(0xFE, info());
                break;
            case 0x03:
                send(0x83, data);
                sample(data[0] == 1);
                break;
            case 0x05:
                period = data[0] * 10;
                send(0x85, data);
                sample(stream != null);
                break;
            case 0x06:
                send(0x86, data);
                break;
        }
    }

    private synchronized void sample(boolean on) {
        if (stream != null) {
            stream.cancel(false);
            stream = null;
        }
        if (on) {
            stream = timer.scheduleAtFixedRate(this::matrix, 0, period, TimeUnit.MILLISECONDS);
        }
    }

    // One 0x84 frame: index, cnum, then row * col samples, each from the index and its place.
    private void matrix() {
        byte[] data = new byte[row * col + 3];
        data[0] = (byte) index;
        data[1] = (byte) (index >> 8);
        data[2] = 1;
        for (int place = 0; place < row * col; place++) {
            data[place + 3] = (byte) (index + place);
        }
        index++;
        send(0x84, data);
    }

    // firm, soft, a 16-byte serial, the MAC, then rate, bit, points, row and column.
    private byte[] info() {
        ByteBuffer info = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        info.putShort((short) 0x0102).putShort((short) 0x0203);
        info.put(String.format("SN%014d", code).getBytes(ISO_8859_1));
        info.put(new byte[]{0x0A, 0x1B, 0x2C, 0x3D, 0x4E, (byte) code});
        info.put((byte) (1000 / period)).put((byte) 8).putShort((short) (row * col));
        info.put((byte) row).put((byte) col);
        return info.array();
    }

    private void send(int commd, byte[] data) {
        ByteBuffer frame = ByteBuffer.allocate(7 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) 0x68).put((byte) 0x68).putShort((short) code).put((byte) commd);
        frame.putShort((short) data.length).put(data);
        send(frame.array());
    }

    private void send(byte[] packet) {
        try {
            socket.send(new DatagramPacket(packet, packet.length, SERVICE));
        } catch (IOException e) {
            if (!socket.isClosed()) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
