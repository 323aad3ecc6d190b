/*
 * Runs an Android bound service that talks to mat devices over one UDP socket on local port 2008,
 * built with Netty. onCreate starts UDPReceiver on its own thread, which binds the datagram
 * channel and blocks until the channel closes. Each decoded datagram reaches MatXServerHandler as
 * a Map, either a text line from the Wi‑Fi configuration exchange or a numbered command from a
 * configured device. MatXServiceBinder methods write Maps to the same channel, addressed by the IP
 * stored per short code in the "mat.info" preferences. Per-device flags in statusMap are shared by
 * the handler, the binder and idle events, and results go out as EventBus posts.
 */
package com.dalrano.matx;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * The communication service with MatX device
 */

public class MatXService extends Service {
    private final static String TAG = "Lumora";
    /**
     * Destination port on the devices; it also appears as the last port in the AT+CIPSTART
     * command.
     */
    private final static int REMOTE_PORT = 1002;
    /**
     * Local port the channel binds to, advertised to devices in Hello and AT+CIPSTART commands.
     */
    private final static int PORT = 2008;
    private UDPReceiver udpReceiver;
    /**
     * Broadcast address chosen by addWiFiConfig via getLocalIP(true); it is null if no interface
     * offered one, and it is written into the AT+CIPSTART command.
     */
    private String broadcast;
    /**
     * Replaced on every onBind; the handler calls connect and readWildInfo through it, so a client
     * must have bound before a Hello or 0x82 arrives.
     */
    private MatXServiceBinder binder;
    // each device's Hello loop, by short code
    private final Map<Integer, ScheduledFuture<?>> helloFutures = new ConcurrentHashMap<Integer, ScheduledFuture<?>>();
    /**
     * Result of the bind in startService; every binder method writes through future.channel(), so
     * they need the bind to have finished.
     */
    private ChannelFuture future;
    private int deviceNum = 0;
    /**
     * Reset to 40 when a Hello arrives, when a device answers a Hello and when sampling is first
     * seen.
     */
    private int retry = 40;
    // for schedule task
    private final NioEventLoopGroup loopGroup = new NioEventLoopGroup(3);
    // device's short code and status
    private Map<Integer, Map<String, Boolean>> statusMap;
    /**
     * Device info from 0xFF replies, keyed by short code; the 0x84 case reads row and column
     * counts from it when a frame carries row 0.
     */
    private Map<Integer, MatXInfoMessage> infoMap;

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver must exist before the binder is used, since every binder call that touches
        // Wi‑Fi settings or the callback goes through it.
        udpReceiver = new UDPReceiver();
        statusMap = new ConcurrentHashMap<Integer, Map<String, Boolean>>();
        infoMap = new HashMap<Integer, MatXInfoMessage>();

        // startService blocks until the channel closes, so it runs on a new thread instead of the
        // main thread.
        Runnable udpRunnable = new Runnable() {
            @Override
            public void run() {
                udpReceiver.startService();
            }
        };
        new Thread(udpRunnable).start();
    }

    public IBinder onBind(Intent intent) {
        Log.e(TAG, "MatXService is bound");
        // A new binder on each bind; the field keeps only the latest one.
        binder = new MatXServiceBinder();
        return binder;
    }

    public void onRebind(Intent intent) {
        Log.e(TAG, "Rebind MatXService");
    }

    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "Unbind MatXService");
        // Sends a stop command to every device that has an entry in statusMap.
        binder.stopAllSampling();
        return super.onUnbind(intent);
    }

    public void onDestroy() {
        // Closing the channel releases the blocked closeFuture().sync() in startService.
        udpReceiver.stopService();

        // Shutting the group down also stops scheduled tasks such as Hello loops and config
        // timers.
        if(!loopGroup.isShutdown()){
            loopGroup.shutdownGracefully();
        }
    }

    /**
     * Holds the Wi‑Fi credentials, the data callback and the lifecycle of the single datagram
     * channel.
     */
    class UDPReceiver {
        private boolean actived = false;
        private String ssid;
        private String pwd;
        private MatXDataCallback callback;

        public void setDataCallback(MatXDataCallback callback){
            this.callback = callback;
        }

        public MatXDataCallback getDataCallback(){
            return this.callback;
        }

        /**
         * Must be called before the device enters config mode, because the handler reads the SSID
         * and password when the "Config Mode" line arrives.
         */
        public void addWiFiConfig(String ssid, String pwd){
            broadcast = getLocalIP(true);
            Log.d(TAG, "broadcast:"+broadcast);
            this.ssid = ssid;
            this.pwd = pwd;
        }

        public String getSSID(){
            return this.ssid;
        }

        public String getPwd(){
            return this.pwd;
        }

        /**
         * Blocks the calling thread from bind until the channel is closed.
         */
        public void startService() {
            this.actived = true;
            try {
                // Configure a client
                Bootstrap b = new Bootstrap();
                // Share a NioEventLoopGroup instance between all nio client implementations
                b.group(loopGroup)
                        .option(ChannelOption.SO_BROADCAST, true)
                        .option(ChannelOption.SO_REUSEADDR, true)
                        .channel(NioDatagramChannel.class)
                        .handler(
                                new ChannelInitializer<NioDatagramChannel>() {
                                    @Override
                                    public void initChannel(NioDatagramChannel dc) throws Exception {
                                        ChannelPipeline pipeline = dc.pipeline();
                                        // setup the idle event
                                        pipeline.addLast(new IdleStateHandler(6, 5, 0, TimeUnit.SECONDS));
                                        // Inbound datagrams pass the decoder before reaching the
                                        // handler, which only accepts Maps; Maps the handler
                                        // writes travel back out through the encoder. The idle
                                        // handler fires reader idle after 6 s with no input and
                                        // writer idle after 5 s with no output.
                                        pipeline.addLast(new MatXDecoder());
                                        pipeline.addLast(new MatXEncoder());
                                        pipeline.addLast(new MatXServerHandler());
                                    }
                                }
                        );
                // sync waits for the bind; the field is set here and from then on the binder can
                // write.
                future = b.bind(PORT).sync();

                // notify the service is started
                loopGroup.schedule(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "======notify event: service started=========");
                        EventBus.getDefault().post(
                            new MatXStateMessage(0, MatXStateMessage.States.INFO, "[Lumora]==========MatXService started=======")
                        );
                        Log.i(TAG, "starting the data listening");
                    }
                }, 2, TimeUnit.SECONDS);

                // Parks this thread until stopService or onDestroy closes the channel.
                future.channel().closeFuture().sync();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Runs on interrupt as well as on normal close.
                this.actived = false;
            }
        }

        public void stopService() {
            actived = false;
            if(future != null){
                // Closing unblocks startService; when the bind has not yet happened only the flag
                // changes.
                future.channel().close();
            }
        }
    }

    /**
     * Netty creates one instance per channel, so done and info persist across datagrams from all
     * devices.
     */
    class MatXServerHandler extends SimpleChannelInboundHandler<Map> {
        private boolean done = false;
        private MatXInfoMessage info;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, final Map input) throws Exception {
            // Every decoded map carries the sender; text lines arrive under "msg", binary commands
            // under "commd" and "addr".
            InetSocketAddress sender = (InetSocketAddress) input.get("sender");
            String ip = sender.getAddress().getHostAddress();
            String value;
            if(input.containsKey("msg")) {
                value = (String) input.get("msg");
                Log.d(TAG, "received from device:" + value+"===="+ip);
                // Branch order matters: the line "Quit Config Mode" contains both "Quit" and
                // "Config Mode" and is taken by the Quit branch, which is tested first.
                if(value.contains("Hello")){
                    retry = 40;
                    // remove \r\n
                    value = value.substring(2, value.length()-2);
                    String[] items = value.split(",");
                    int addr = Integer.valueOf(items[3]);
                    
                    SharedPreferences sharedPref = getSharedPreferences("mat.info", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Stores the sender IP under the short code, which getIpByShortNum later reads
                    // to address this device.
                    editor.putString(items[3], ip);
                    editor.apply();

                    EventBus.getDefault().post(
                        new MatXStateMessage(addr, MatXStateMessage.States.FOUND, "MatX["+addr+"] was found.")
                    );
                    // Unknown devices default to false, so only devices that were sampling get a
                    // new Hello loop.
                    boolean isSampling = getStatusByShortNum(addr, "isSampling");
                    if(isSampling){
                        Log.d(TAG, "received Hello, going to connect device:" + addr);
                        binder.connect(addr);
                    }
                }else if(value.contains("Quit")){
                    EventBus.getDefault().post(
                        new MatXStateMessage(0, MatXStateMessage.States.QUIT_CONFIG, "MatX has quit from config mode.")
                    );
                    // Read and cleared by the 4‑second timeout task scheduled in the Config Mode
                    // branch.
                    done = true;
                }else if(value.contains("Config Mode")){
                    // Echoes the received line back to the sender with "OK\r\n" appended.
                    value = value.concat("OK\r\n");

                    byte [] commd = value.getBytes(Charset.forName("ISO_8859_1"));
                    Map<String, Object> resp = new HashMap<String, Object>();
                    resp.put("data", commd);
                    resp.put("remote", sender);
                    // This local future shadows the service field and is used by the delayed task
                    // to reach the channel.
                    final ChannelFuture future = ctx.writeAndFlush(resp);

                    EventBus.getDefault().post(
                        new MatXStateMessage(0, MatXStateMessage.States.AP_CONNECTED, "Connected to AP[MatX]. Waiting for configuring SSID and password")
                    );

                    // Send out AT+CWJAP_DEF
                    final String ssid = udpReceiver.getSSID();
                    final String password = udpReceiver.getPwd();
                    // Sends the join command one second after the OK reply.
                    loopGroup.schedule(new Runnable() {
                        @Override
                        public void run() {
                        byte [] commd = ("\r\nAT+CWJAP_DEF=\""+ ssid +"\",\"" + password + "\"\r\n").getBytes(Charset.forName("ISO_8859_1"));
                        Map<String, Object> resp = new HashMap<String, Object>();
                        resp.put("data", commd);
                        resp.put("remote", sender);
                        future.channel().writeAndFlush(resp);

                        EventBus.getDefault().post(
                            new MatXStateMessage(0, MatXStateMessage.States.INFO, "Sent SSID and PWD to the device.")
                        );
                        }
                    }, 1, TimeUnit.SECONDS);
                    // Timeout
                    loopGroup.schedule(new Runnable() {
                        @Override
                        public void run() {
                        if(!done){
                            EventBus.getDefault().post(
                                new MatXStateMessage(0, MatXStateMessage.States.TIMEOUT, "Timeout for waiting quit from config mode. Please check the wifi config.")
                            );
                        }
                        done = false;
                        }
                    }, 4, TimeUnit.SECONDS);
                }else if(value.contains("AT+CWJAP_DEF")){
                    // Config with broadcast
                    EventBus.getDefault().post(
                        new MatXStateMessage(0, MatXStateMessage.States.WIFI_CONFIGED, "Configured SSID and PWD to the device")
                    );
                    loopGroup.schedule(new Runnable() {
                        @Override
                        public void run() {
                        // With broadcast B this yields
                        // "\r\nAT+CIPSTART=\"UDP\",\"B\",2008,1002,0\r\n"; the order of PORT and
                        // REMOTE_PORT is fixed by this string.
                        byte [] commd = (("\r\nAT+CIPSTART=\"UDP\",\"") + broadcast + "\"," + PORT + "," + REMOTE_PORT + ",0\r\n").getBytes(Charset.forName("ISO_8859_1"));
                        Map<String, Object> resp = new HashMap<String, Object>();
                        resp.put("data", commd);
                        resp.put("remote", sender);
                        ctx.writeAndFlush(resp);
                        }
                    }, 1, TimeUnit.SECONDS);
                }else if(value.contains("AT+CIPSTART")){
                    EventBus.getDefault().post(
                        new MatXStateMessage(0, MatXStateMessage.States.INFO, "Configured broadcast address to the device.")
                    );
                    loopGroup.schedule(new Runnable() {
                        @Override
                        public void run() {
                            byte [] commd = ("\r\nQuit Config Mode\r\n").getBytes(Charset.forName("ISO_8859_1"));
                            Map<String, Object> resp = new HashMap<String, Object>();
                            resp.put("data", commd);
                            resp.put("remote", sender);
                            ctx.writeAndFlush(resp);
                        }
                    }, 1, TimeUnit.SECONDS);
                    EventBus.getDefault().post(
                        new MatXStateMessage(0, MatXStateMessage.States.INFO, "Going to quit from config mode.")
                    );
                }
            }else{
                // Binary frames must carry "commd" and "addr"; the casts unbox them, so a missing
                // key throws.
                int commd = (int)input.get("commd");
                final int addr = (int)input.get("addr");

                Map<String, Object> msg = new HashMap<String, Object>();
                msg.put("num", addr);
                
                SharedPreferences matPrefs = getSharedPreferences("mat.info", Context.MODE_PRIVATE);
                String savedIp = matPrefs.getString(String.valueOf(addr), null);
                // Only the first sighting stores the IP here, with a synchronous commit; the 0x82
                // case and Hello lines overwrite it every time.
                if(savedIp == null){
                    SharedPreferences.Editor editor = matPrefs.edit();
                    editor.putString(String.valueOf(addr), ip);
                    editor.commit();
                }
                switch (commd){
                    // Stored in infoMap so later 0x84 frames can get their row and column counts.
                    case 0xFF:
                        // info
                        MatXInfoMessage info = new MatXInfoMessage(addr,
                            input.get("firm").toString(), input.get("soft").toString(),
                            input.get("sn").toString(), input.get("macAddr").toString()
                        );
                        if(input.containsKey("row")){
                            info.setRow((int)input.get("row"));
                            info.setCol((int)input.get("column"));
                        }
                        infoMap.put(addr, info);

                        EventBus.getDefault().post(
                            new MatXStateMessage(addr, MatXStateMessage.States.CONNECTED, "Mat["+addr+"] has connected")
                        );
                        break;
                    // The reply is posted as its own object and is not kept in infoMap.
                    case 0xFE:
                        // read info
                        MatXInfoMessage queriedInfo = new MatXInfoMessage(addr,
                            input.get("firm").toString(), input.get("soft").toString(),
                            input.get("sn").toString(), input.get("macAddr").toString()
                        );
                        if(input.containsKey("row")){
                            queriedInfo.setRow((int)input.get("row"));
                            queriedInfo.setCol((int)input.get("column"));
                        }

                        msg.put("message", "Query the info of mat["+addr+"] got responsed");
                        EventBus.getDefault().post(queriedInfo);
                        break;
                    // Data 1 reports STARTED, data 0 clears isSampling and reports STOPPED; any
                    // other value is ignored.
                    case 0x83:// start or stop sampling
                        int data = (int)input.get("data");
                        if(data == 1) {
                            EventBus.getDefault().post(
                                new MatXStateMessage(addr, MatXStateMessage.States.STARTED)
                            );
                        }else if(data == 0){
                            updateStatus(addr, "isSampling", false);
                            EventBus.getDefault().post(
                                new MatXStateMessage(addr, MatXStateMessage.States.STOPPED)
                            );
                        }
                        break;
                    case 0x85:
                        // sample rate response
                        EventBus.getDefault().post(
                            new MatXStateMessage(addr, MatXStateMessage.States.UPDATED)
                        );
                        break;
                    // A heartbeat marks the device as not sampling and not idle; CONNECTED is
                    // posted only the first time found is set.
                    case 0x86:
                        // heart beat
                        updateStatus(addr, "isSampling", false);
                        updateStatus(addr, "readIdle", false);
                        boolean found = getStatusByShortNum(addr, "found");
                        if(!found){
                            EventBus.getDefault().post(
                                new MatXStateMessage(addr, MatXStateMessage.States.CONNECTED)
                            );
                            updateStatus(addr, "found", true);
                        }
                        Log.d(TAG, "==heart beat== from "+addr);
                        break;
                    // A reply to Hello: the Hello loop is cancelled, the IP is stored, the payload
                    // is echoed back as command 2, info is requested 3 seconds later, and
                    // heartbeats are enabled.
                    case 0x82:
                        // the device responded to the hello
                        if(helloFutures.get(addr) != null && !helloFutures.get(addr).isCancelled()){
                            helloFutures.get(addr).cancel(true);
                        }
                        updateStatus(addr, "found", true);

                        SharedPreferences sharedPref = getSharedPreferences("mat.info", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(String.valueOf(addr), ip);
                        editor.apply();

                        Log.d(TAG, "Received a response from :"+addr);
                        Map<String, Object> resp = new HashMap<String, Object>();
                        resp.put("commd", 2);
                        resp.put("addr", addr);
                        resp.put("length", input.get("length"));
                        resp.put("data", input.get("data"));
                        resp.put("remote", input.get("sender"));
                        ctx.writeAndFlush(resp);

                        Log.d(TAG, "Mat["+ addr +"] responded.");
                        // Scheduled on this channel's event loop, so the request goes out on the
                        // same thread that handles replies.
                        ctx.executor().schedule(new Runnable() {
                            @Override
                            public void run() {
                            binder.readWildInfo(addr);
                            Log.d(TAG, "Mat["+addr+"] has connected");
                            }
                        }, 3, TimeUnit.SECONDS);

                        // From now on writer-idle events send heartbeats to this device.
                        updateStatus(addr, "heartbeat", true);
                        retry = 40;

                        break;
                    // A sample frame; the first one after a non-sampling state also marks sampling
                    // and enables heartbeats.
                    case 0x84:
                        // read data
                        updateStatus(addr, "readIdle", false);
                        // check the sampling status, update the heart beat
                        boolean isSampling = getStatusByShortNum(addr, "isSampling");
                        if(!isSampling){
                            updateStatus(addr, "isSampling", true);
                            retry = 40;

                            updateStatus(addr, "heartbeat", true);
                        }

                        this.info = infoMap.get(addr);
                        int [] array = (int []) input.get("data");
                        int row = (int) input.get("row");
                        int col = (int) input.get("col");
                        // Row 0 means the frame carries no shape, so it is taken from infoMap,
                        // which needs an earlier 0xFF reply for this short code.
                        if(row == 0) {
                            row = this.info.getRow();
                            col = this.info.getCol();
                        }
                        int [][] rawData = new int[row][col];

                        int item = 0;
                        // Values are read column by column: with row 2 and col 3, array[0] goes to
                        // rawData[0][0], array[1] to [1][0], array[2] to [0][1], up to array[5] at
                        // [1][2].
                        for(int j=0;j<col;j++){
                            for(int i=0;i<row;i++){
                                rawData[i][j] = array[item];
                                item++;
                            }
                        }

                        EventBus.getDefault().post(
                            new MatXDataMessage(addr, rawData)
                        );
                        // The callback runs on the Netty event loop thread, after the EventBus
                        // post.
                        if(udpReceiver.getDataCallback() != null){
                            udpReceiver.getDataCallback().receiveData(addr, rawData);
                        }
                        break;
                }

            }
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                IdleStateEvent event = (IdleStateEvent)evt;
                for(Integer addr : statusMap.keySet()){
                    if(event.state() == IdleState.WRITER_IDLE){
                        boolean beat = getStatusByShortNum(addr, "heartbeat");
                        // Devices never marked heartbeat are skipped.
                        if(!beat){
                            continue;
                        }
                        // start the ping after first connection
                        SharedPreferences sharedPref = getSharedPreferences("mat.info", Context.MODE_PRIVATE);
                        // Uses the IP stored for this short code in preferences.
                        String ip = sharedPref.getString(String.valueOf(addr), null);
                        Log.d(TAG, "fetched ip:"+ip);
                        Log.d(TAG, "heart beat running:"+addr);
                        Map<String, Object> resp = new HashMap<String, Object>();
                        // Heartbeat is command 6 with the two-byte payload 0xAA 0x55, sent to the
                        // device's stored IP.
                        resp.put("commd", 6);
                        resp.put("addr", addr);
                        resp.put("length", 2);
                        resp.put("data", new byte[]{(byte)0xAA, 0x55});
                        resp.put("remote", new InetSocketAddress(ip, REMOTE_PORT));
                        ctx.writeAndFlush(resp);
                    }else if(event.state() == IdleState.READER_IDLE){
                        EventBus.getDefault().post(
                            new MatXStateMessage(addr, MatXStateMessage.States.DISCONNECTED)
                        );
                        // update the status
                        updateStatus(addr, "readIdle", true);

                        Log.d(TAG, "----read idle changed:---true");
                    }
                }
            } else {
                // Passes non-idle events on to later handlers.
                ctx.fireUserEventTriggered(evt);
            }
        }
    }

    /**
     * Each command is a Map with addr, commd, length, data and remote, written to the single bound
     * channel.
     */
    public class MatXServiceBinder extends Binder {
        MatXServiceBinder() {
        }

        public void setDataCallback(MatXDataCallback callback){
            udpReceiver.setDataCallback(callback);
        }

        public void addWiFiConfig(String ssid, String pwd){
            udpReceiver.addWiFiConfig(ssid, pwd);
        }

        /**
         * Starts a Hello loop on the channel's event loop: it fires at once and every second, and
         * it stops itself once found is set, which the 0x82 case does.
         */
        public void connect(final int code) {
            // Keep sending Hello every second until the device is found.
            helloFutures.put(code, future.channel().eventLoop().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    boolean found = getStatusByShortNum(code, "found");
                    if (!found) {
                        String localIP = getLocalIP(false);
                        // For code 7 this sends "\r\nHello,<local IP>,2008,7\r\n".
                        byte [] command = ("\r\nHello," + localIP + "," + PORT + "," + code + "\r\n").getBytes(Charset.forName("ISO_8859_1"));

                        Map<String, Object> msg = new HashMap<String, Object>();
                        msg.put("data", command);
                        // Sent to the device's stored IP, not to the broadcast address.
                        msg.put("remote", getIpByShortNum(code));

                        Log.d(TAG, "local ip:"+localIP+" and broadcast:"+broadcast);
                        future.channel().writeAndFlush(msg);
                    } else {
                        Log.d(TAG, "MAT is found. Cancel");
                        // The task cancels its own entry in helloFutures.
                        helloFutures.get(code).cancel(true);
                    }
                }
            }, 0, 1, TimeUnit.SECONDS));
        }

        /**
         * Command 3 with data 1; isSampling is set later, when the first 0x84 frame arrives.
         */
        public void startSampling(int shortNum){
            Log.i(TAG, "Start the sampling of "+shortNum);
            Map<String, Object> msg = new HashMap<String, Object>();
            msg.put("addr", shortNum);
            msg.put("commd", 0x03);
            msg.put("length", 1);
            msg.put("data", new byte[]{1});
            msg.put("remote", getIpByShortNum(shortNum));

            future.channel().writeAndFlush(msg);
        }

        public void stopSampling(int shortNum){
            Map<String, Object> msg = new HashMap<String, Object>();
            msg.put("addr", shortNum);
            msg.put("commd", 0x03);
            msg.put("length", 1);
            msg.put("data", new byte[]{0});
            msg.put("remote", getIpByShortNum(shortNum));

            // Cleared before sending, so a Hello that arrives next will not reconnect this device.
            updateStatus(shortNum, "isSampling", false);
            future.channel().writeAndFlush(msg);
        }

        public void stopAllSampling(){
            // Iterates the concurrent key set, so it tolerates updates from the event loop while
            // running.
            Iterator<Integer> iterator = statusMap.keySet().iterator();
            while(iterator.hasNext()){
                Integer key = iterator.next();
                stopSampling(key);
            }
        }

        /**
         * Command 0x7E; the handler's 0xFE case is this code with bit 7 set.
         */
        public void readInfo(int shortNum){
            Map<String, Object> msg = new HashMap<String, Object>();
            msg.put("addr", shortNum);
            msg.put("commd", 0x7E);
            msg.put("length", 1);
            msg.put("data", new byte[]{0});
            msg.put("remote", getIpByShortNum(shortNum));
            future.channel().writeAndFlush(msg);
        }

        public void readWildInfo(int shortNum){
            Map<String, Object> msg = new HashMap<String, Object>();
            // Uses address 0xFFFF instead of the short code, but still sends to the stored IP of
            // shortNum.
            msg.put("addr", 0xFFFF);
            msg.put("commd", 0x7F);
            msg.put("length", 1);
            msg.put("data", new byte[]{0});
            msg.put("remote", getIpByShortNum(shortNum));
            future.channel().writeAndFlush(msg);
        }

        public void updateSampleRate(int shortNum, int rate){
            // Only 5, 10, 20, 25 and 50 pass; any other rate sends nothing.
            if(rate != 5 && rate != 10 && rate !=20 && rate != 25 && rate != 50){
                // unsupported rate, ignored
                return;
            }

            Map<String, Object> msg = new HashMap<String, Object>();
            msg.put("addr", shortNum);
            msg.put("commd", 0x05);
            msg.put("length", 1);
            // 100 divided by the rate: 5 gives 20, 20 gives 5 and 50 gives 2, so every result fits
            // in one byte.
            int actRate = 100 / rate;
            msg.put("data", new byte[]{(byte)(actRate & 0xFF)});
            msg.put("remote", getIpByShortNum(shortNum));

            future.channel().writeAndFlush(msg);
        }

        private InetSocketAddress getIpByShortNum(int shortNum){
            SharedPreferences sharedPref = getSharedPreferences("mat.info", Context.MODE_PRIVATE);
            // Needs an IP already stored for this short code; with a null hostname the
            // InetSocketAddress constructor throws IllegalArgumentException.
            String ip = sharedPref.getString(String.valueOf(shortNum), null);
            return new InetSocketAddress(ip, REMOTE_PORT);
        }
    }

    //<editor-fold desc="Utils">
    private Boolean getStatusByShortNum(int shortNum, String key){
        // A missing device or key counts as readIdle true and every other flag as false; callers
        // unbox the result, and stored values are never null since every updateStatus call passes
        // a literal.
        if(statusMap.containsKey(shortNum)){
            Map<String, Boolean> status = statusMap.get(shortNum);
            if(status.containsKey(key)){
                return status.get(key);
            }else{
                if(key.equals("readIdle")){
                    return true;
                }else {
                    return false;
                }
            }
        }else{
            if(key.equals("readIdle")){
                return true;
            }else {
                return false;
            }
        }
    }

    private void updateStatus(int shortNum, String key, Boolean value){
        Map<String, Boolean> status = null;
        // The first update for a device creates its flag map; the put below stores it in both
        // cases.
        if(statusMap.containsKey(shortNum)){
            status = statusMap.get(shortNum);
        }else{
            // init the status
            status = new ConcurrentHashMap<String, Boolean>();
        }
        status.put(key, value);

        statusMap.put(shortNum, status);
    }

    private String getLocalIP(boolean isBroadcast){
        String localIP = null;
        try{
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            while (netInterfaces.hasMoreElements()) {
                NetworkInterface netInterface = netInterfaces.nextElement();
                if(!netInterface.isLoopback() && netInterface.isUp()){
                    List<InterfaceAddress> interfaceAddresses = netInterface.getInterfaceAddresses();
                    for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                        if( (interfaceAddress.getAddress() instanceof Inet6Address)
                            || interfaceAddress.getAddress().getHostAddress().equals("127.0.0.1")
                            || (isBroadcast && interfaceAddress.getBroadcast() == null))
                        {
                            continue;
                        }
                        // Each match overwrites localIP, so the last matching address across all
                        // interfaces wins.
                        if(isBroadcast) {
                            localIP = interfaceAddress.getBroadcast().getHostAddress();
                        }else{
                            localIP = interfaceAddress.getAddress().getHostAddress();
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Null when nothing matched or when enumeration threw.
        return localIP;
    }
    //</editor-fold>
}
