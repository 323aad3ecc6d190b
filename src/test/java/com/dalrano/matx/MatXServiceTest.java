/*
 * Runs MatXService under Robolectric and watches both sides of it. Events posted to the default
 * EventBus go into one queue through the three @Subscribe methods. UDP sent to each mat goes into
 * that MatXMat's frames and lines queues. Every wait goes through next, which removes items until
 * one matches. An event or frame is therefore lost once a later one is awaited, so awaits must
 * follow the order in which the service acts. stop frees every mat's port and the service's port
 * 2008 before the next test binds them.
 */
package com.dalrano.matx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalrano.matx.MatXStateMessage.States;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each feature of MatXService as a caller runs it: create, bind, subscribe, call the binder, with
 * stand-in mats (stubs/) as the peers.
 */
@RunWith(RobolectricTestRunner.class)
public class MatXServiceTest {
    /**
     * One queue for all event types; whatever an await skips is dropped, including events of other
     * types.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Every mat made by mat, even ones a test already closed, so stop can close each and free its
     * host:1002 port.
     */
    private final List<MatXMat> mats = new ArrayList<>();
    private ServiceController<MatXService> controller;
    private MatXService.MatXServiceBinder binder;
    private MatXStateMessage started;

    @Subscribe
    public void onState(MatXStateMessage message) {
        events.add(message);
    }

    @Subscribe
    public void onInfo(MatXInfoMessage message) {
        events.add(message);
    }

    @Subscribe
    public void onData(MatXDataMessage message) {
        events.add(message);
    }

    @Before
    public void start() throws Exception {
        // Registered before create so the INFO state the service posts on starting can reach
        // onState.
        EventBus.getDefault().register(this);
        controller = Robolectric.buildService(MatXService.class).create();
        // The binder comes straight from onBind and is cast to MatXServiceBinder to reach its
        // commands.
        binder = (MatXService.MatXServiceBinder) controller.get().onBind(new Intent());
        started = await(0, States.INFO);
    }

    @After
    public void stop() throws Exception {
        // Mats close first, stopping their frame timers and freeing their ports.
        mats.forEach(MatXMat::close);
        EventBus.getDefault().unregister(this);
        controller.destroy();
        // destroy closes the socket: 2008 binds again.
        for (int i = 0; ; i++) {
            try (DatagramSocket socket = new DatagramSocket(2008)) {
                return;
            } catch (SocketException e) {
                // Up to 31 tries, 100 ms apart, about 3 s, before the SocketException fails the
                // test; try-with-resources closes the probe socket again.
                if (i == 30) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private MatXMat mat(String host, int code, int row, int col) throws Exception {
        MatXMat mat = new MatXMat(host, code, row, col);
        mats.add(mat);
        return mat;
    }

    /**
     * Sends Hello and waits for FOUND for that code, so the service knows the mat before any
     * binder call.
     */
    private MatXMat found(String host, int code, int row, int col) throws Exception {
        MatXMat mat = mat(host, code, row, col);
        mat.hello();
        await(code, States.FOUND);
        return mat;
    }

    // The first item within 10 s that matches; those before it are dropped.
    private static <T> T next(BlockingQueue<T> queue, Predicate<T> match) throws InterruptedException {
        // The wait is recomputed on each poll, so 10 s bounds the whole search. Once time is up,
        // poll still hands out items already queued, but gives null as soon as the queue is empty.
        long end = System.currentTimeMillis() + 10000;
        for (T item; (item = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (match.test(item)) {
                return item;
            }
        }
        throw new AssertionError("not seen in time");
    }

    /**
     * Events of other types are taken off the queue too, so waiting for data discards state events
     * posted meanwhile.
     */
    private <T> T await(Class<T> type, Predicate<T> match) throws InterruptedException {
        return type.cast(next(events, e -> type.isInstance(e) && match.test(type.cast(e))));
    }

    /**
     * In these tests, code 0 carries the service's own states, such as INFO at start and the Wi-Fi
     * setup states.
     */
    private MatXStateMessage await(int code, States state) throws InterruptedException {
        return await(MatXStateMessage.class, m -> m.getDeviceCode() == code && m.getState() == state);
    }

    private static ByteBuffer got(MatXMat mat, int commd) throws InterruptedException {
        // Byte 4 of the seven-byte header is commd.
        return next(mat.frames, frame -> (frame.get(4) & 0xFF) == commd);
    }

    private static byte[] data(ByteBuffer frame) {
        // MatXMat queues exactly the received bytes, so limit is the packet size and the payload
        // starts at 7.
        return Arrays.copyOfRange(frame.array(), 7, frame.limit());
    }

    @Test
    public void startsAndUnbindStopsEverySamplingMat() throws Exception {
        assertTrue(started.getMessage().contains("MatXService started"));
        MatXMat mat = found("127.0.0.1", 1, 8, 9);
        binder.startSampling(1);
        await(MatXDataMessage.class, m -> m.getDeviceCode() == 1);
        controller.unbind();
        // The first 0x03 taken is the start command, still queued; the second is the one unbind
        // sends, carrying 0.
        got(mat, 0x03);
        assertArrayEquals(new byte[]{0}, data(got(mat, 0x03)));
        await(1, States.STOPPED);
    }

    @Test
    public void helloKeepsTheMatAndConnectsItAgainWhileSampling() throws Exception {
        MatXMat first = mat("127.0.0.1", 1, 8, 9);
        first.hello();
        assertEquals("MatX[1] was found.", await(1, States.FOUND).getMessage());
        MatXMat second = found("127.0.0.2", 2, 4, 5);
        // Each found mat's host is stored in the mat.info preferences under its code as a string.
        SharedPreferences prefs = controller.get().getSharedPreferences("mat.info", Context.MODE_PRIVATE);
        assertEquals("127.0.0.1", prefs.getString("1", null));
        assertEquals("127.0.0.2", prefs.getString("2", null));

        binder.startSampling(1);
        await(MatXDataMessage.class, m -> m.getDeviceCode() == 1);
        first.hello();
        await(1, States.FOUND);
        // A second Hello while sampling gets FOUND again, and the service sends Hello with port
        // 2008 and code 1 to mat 1 only.
        next(first.lines, line -> line.matches("Hello,.*,2008,1"));
        assertTrue(second.lines.isEmpty());
    }

    @Test
    public void connectHelloesUntilTheMatAnswersThenReadsItsInfo() throws Exception {
        // Two known mats, silent while their Hello loops start.
        found("127.0.0.1", 1, 8, 9).close();
        found("127.0.0.2", 2, 4, 5).close();
        binder.connect(1);
        binder.connect(2);
        // Same host and code, so this mat answers the next Hello with an 0x82 frame holding code
        // 1, as MatXMat does for any Hello ending in its code.
        MatXMat mat = mat("127.0.0.1", 1, 8, 9);
        next(mat.lines, line -> line.matches("Hello,.*,2008,1"));
        ByteBuffer answer = got(mat, 0x02);
        // After that answer the service sends 0x02 to addr 1 with data {1, 0}, read little-endian
        // as MatXMat orders its frames.
        assertEquals(1, answer.getShort(2));
        assertArrayEquals(new byte[]{1, 0}, data(answer));
        // The following 0x7F info request goes to addr 0xFFFF, which getShort reads as -1.
        assertEquals(-1, got(mat, 0x7F).getShort(2));
        assertEquals("Mat[1] has connected", await(1, States.CONNECTED).getMessage());
        // The first mat's answer ends its own loop only: the other mat, back later, still gets Hello.
        MatXMat late = mat("127.0.0.2", 2, 4, 5);
        next(late.lines, line -> line.matches("Hello,.*,2008,2"));
    }

    @Test
    public void readInfoPostsTheMatsInfo() throws Exception {
        MatXMat mat = found("127.0.0.2", 2, 4, 5);
        binder.readInfo(2);
        assertEquals(2, got(mat, 0x7E).getShort(2));
        MatXInfoMessage info = await(MatXInfoMessage.class, m -> true);
        assertEquals(2, info.getDeviceCode());
        // MatXMat answers 0x7E with 0xFE and firm 0x0102 and soft 0x0203, which the message gives
        // as 258 and 515. The serial is SN plus the code padded to 14 digits, and the MAC's last
        // byte is the code, here 2.
        assertEquals("258", info.getFirm());
        assertEquals("515", info.getSoft());
        assertEquals("SN00000000000002", info.getSn());
        assertEquals("a:1b:2c:3d:4e:2", info.getMacAddr());
        assertEquals(4, info.getRow());
        assertEquals(5, info.getCol());
    }

    @Test
    public void samplingStartsAndStops() throws Exception {
        MatXMat mat = found("127.0.0.1", 1, 8, 9);
        binder.startSampling(1);
        // MatXMat answers 0x03 with 0x83 and starts its frames on 1 or stops them on 0.
        assertArrayEquals(new byte[]{1}, data(got(mat, 0x03)));
        await(1, States.STARTED);
        binder.stopSampling(1);
        assertArrayEquals(new byte[]{0}, data(got(mat, 0x03)));
        await(1, States.STOPPED);
    }

    @Test
    public void matrixFramesFillColumnByColumnAndReachTheCallback() throws Exception {
        // Mat 1 sends 75-byte frames, a length MatXCodecTest shows sized as 8 by 9.
        MatXMat table = found("127.0.0.1", 1, 8, 9);
        MatXMat sized = found("127.0.0.2", 2, 4, 5);
        // Mat 2 is connected first; as the connect test shows, that ends with an 0x7F info
        // request, and the answer carries row 4 and column 5.
        binder.connect(2);
        await(2, States.CONNECTED);
        BlockingQueue<Object[]> called = new LinkedBlockingQueue<>();
        binder.setDataCallback((code, data) -> called.add(new Object[]{code, data}));
        binder.startSampling(1);
        binder.startSampling(2);
        for (MatXMat mat : new MatXMat[]{table, sized}) {
            int[][] data = await(MatXDataMessage.class, m -> m.getDeviceCode() == mat.code).getData();
            assertEquals(mat.row, data.length);
            assertEquals(mat.col, data[0].length);
            for (int i = 0; i < mat.row; i++) {
                for (int j = 0; j < mat.col; j++) {
                    // Samples fill columns first. MatXMat writes the sample at place p as index +
                    // p, and place j * row + i lands at [i][j]. For 8 by 9, [1][0] is [0][0] + 1
                    // and [0][1] is [0][0] + 8; & 0xFF follows the byte wrap.
                    assertEquals((data[0][0] + j * mat.row + i) & 0xFF, data[i][j]);
                }
            }
            // The callback receives the code and the very array the event carries, matched by
            // identity.
            assertEquals(mat.code, next(called, call -> call[1] == data)[0]);
        }
    }

    @Test
    public void sampleRateIsSentOnlyWhenSupported() throws Exception {
        MatXMat mat = found("127.0.0.1", 1, 8, 9);
        binder.updateSampleRate(1, 30);
        binder.updateSampleRate(1, 20);
        // Only the first 0x05 frame is read, so it must carry 5, which shows the call with 30 sent
        // nothing. MatXMat turns 5 into a 50 ms period, 20 frames a second.
        assertArrayEquals(new byte[]{5}, data(got(mat, 0x05)));
        await(1, States.UPDATED);
    }

    @Test
    public void quietLinkBeatsAndSilenceDisconnects() throws Exception {
        MatXMat mat = found("127.0.0.1", 1, 8, 9);
        binder.startSampling(1);
        // While sampling, the service sends 0x06 with AA 55, which MatXMat echoes as 0x86.
        // CONNECTED follows, and DISCONNECTED comes once the closed mat stays silent.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55}, data(got(mat, 0x06)));
        await(1, States.CONNECTED);
        mat.close();
        await(1, States.DISCONNECTED);
    }

    @Test
    public void wifiSetupRunsToQuitOrTimesOut() throws Exception {
        MatXMat mat = mat("127.0.0.1", 1, 8, 9);
        binder.addWiFiConfig("home", "secret");
        mat.text("Config Mode");
        await(0, States.AP_CONNECTED);
        await(0, States.WIFI_CONFIGED);
        await(0, States.QUIT_CONFIG);
        // MatXMat takes the ssid and password from the quoted fields of the AT+CWJAP_DEF line and
        // echoes that line and AT+CIPSTART back.
        assertEquals("home", mat.ssid);
        assertEquals("secret", mat.pwd);
        assertTrue(mat.lines.stream().anyMatch(l -> l.matches("AT\\+CIPSTART=\"UDP\",\".*\",2008,1002,0")));
        // Runs until 1.5 s pass with no event, checking that no TIMEOUT followed the finished
        // setup.
        for (Object event; (event = events.poll(1500, TimeUnit.MILLISECONDS)) != null; ) {
            assertFalse(event instanceof MatXStateMessage && ((MatXStateMessage) event).getState() == States.TIMEOUT);
        }

        MatXMat stays = mat("127.0.0.2", 2, 4, 5);
        // This mat never answers Quit Config Mode with Quit, so the setup ends in TIMEOUT instead
        // of QUIT_CONFIG.
        stays.quits = false;
        stays.text("Config Mode");
        await(0, States.AP_CONNECTED);
        await(0, States.TIMEOUT);
    }
}
