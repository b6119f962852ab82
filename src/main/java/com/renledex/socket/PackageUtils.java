/*
 * Converts between raw byte packets and FrameBean frames, and routes decoded frames to whichever
 * listeners have been set. byte2Package reads a fixed header, an optional device-type block, the
 * message type and the body. parse then dispatches on the frame type to parsePost, parseACK or
 * parseRsponse, each of which switches on the message type and skips any listener left null.
 * createPackage splits an outgoing message at end markers found by a 4-byte sliding window and
 * stamps every frame with the static gallery. The constructor, clearGallery and a login response
 * all write that static gallery, so every instance and every createPackage call share one value.
 */
package com.renledex.socket;

import com.renledex.socket.bean.FrameBean;
import com.renledex.socket.bean.MyQueue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PackageUtils {

    private static final String TAG = PackageUtils.class.getSimpleName();
    /**
     * Shared across all instances because it is static; createPackage copies it into each outgoing
     * frame.
     */
    public static int gallery = 0;

    /**
     * Compared with FrameBean.getType() in parse; REQUEST has no branch there, so incoming frames
     * of that type are dropped.
     */
    public static final byte ACK = 0;
    public static final byte POST = 1;
    public static final byte REQUEST = 2;
    public static final byte RESPONSE = 3;

    public static void clearGallery() {
        gallery = 0;
    }

    private onLongConnLoginLis loginLis;
    private OnServerGetDataListener onGetDataLis;


    public void setOnServerGetDataListener(OnServerGetDataListener onGetDataLis) {
        this.onGetDataLis = onGetDataLis;
    }

    private OnParseData parseData; //设置解析仪器实时数据对象

    public void setOnParseData(OnParseData onParseData) {
        parseData = onParseData;
    }

    //消息监听集
    public List<SocketCallBack> otherPostCB;

    /**
     * The list is created lazily; contains() keeps a callback equal to one already present from
     * being added twice.
     */
    public void addOtherCB(SocketCallBack cb) {
        if (otherPostCB == null)
            otherPostCB = new ArrayList<>();
        if (!otherPostCB.contains(cb)) {
            otherPostCB.add(cb);
        }
    }

    /**
     * Does nothing when the list was never created or the callback is absent.
     */
    public void removeOtherCb(SocketCallBack cb) {
        if (otherPostCB != null && otherPostCB.contains(cb)) {
            otherPostCB.remove(cb);
        }
    }

    public void setOnLongConnLoginLis(onLongConnLoginLis loginLis) {
        this.loginLis = loginLis;
    }

    private OnNotifyDataListener onNotifyDataLis; // 数据通知

    public void setOnNotifyDataLis(OnNotifyDataListener onNotifyDataLis) {
        this.onNotifyDataLis = onNotifyDataLis;
    }

    private CacheCommUtils cacheUtils;

    /**
     * Overwrites the static gallery, so building a second instance changes the value every
     * existing instance sends with.
     */
    public PackageUtils(int gallery, CacheCommUtils cacheUtils) {
        super();
        PackageUtils.gallery = gallery;
        this.cacheUtils = cacheUtils;
    }

    private SocketCallBack rawDataCb;

    public void setRawDataCb(SocketCallBack cb) {
        this.rawDataCb = cb;
    }

    private List<SocketCallBack> statePost;

    /**
     * Registers listeners for online-state frames (message type 1025); same lazy creation and
     * duplicate rule as addOtherCB.
     */
    public void addPostDeviceStateOnline(SocketCallBack cb) {
        if (statePost == null)
            statePost = new ArrayList<>();
        if (!statePost.contains(cb)) {
            statePost.add(cb);
        }
    }

    public void removePostDeviceStateOnline(SocketCallBack cb) {
        if (statePost != null) {
            statePost.remove(cb);
        }
    }

    /**
     * REQUEST and unknown frame types fall to default and are ignored without notice.
     */
    public void parse(FrameBean bean) {
        byte frameIndex = bean.getType();
        switch (frameIndex) {
        case POST:
            parsePost(bean);
            break;
        case ACK:
            parseACK(bean); //根据具体指令返回结果
            break;
        case RESPONSE:
            parseRsponse(bean);
            break;
        default:
            break;
        }
    }

    /**
     * Only message type 512 is handled here. The frame's gallery is stored before any listener
     * check, so later createPackage calls use it even when no login listener is set.
     */
    private void parseRsponse(FrameBean bean) {
        short msgState = bean.getMsgType();
        switch (msgState) {

        case 512:
            gallery = bean.getGallery();
            if (loginLis != null) {
                // Login succeeds only when the first two body bytes, read as a short, equal 0.
                if (ByteUtils.byte2short(bean.getMsgContent(), 0) == (0)) {
                    loginLis.loginResult(true, "");
                } else {
                    loginLis.loginResult(false, "");
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Reads the message type and body once; the sub-cases below read the body at fixed offsets and
     * check its length before any multi-field read.
     */
    public void parsePost(FrameBean bean) {
        short msgState = bean.getMsgType();
        byte[] buffer = bean.getMsgContent();
        int index = 0;
        switch (msgState) {
        case 256: {
            // Within message 256, the first two body bytes pick the sub-type.
            short msgContentType = ByteUtils.byte2short(buffer, 0);
            switch (msgContentType) {
            case 33:
                if (updateDeviceCb != null) {
                    updateDeviceCb.callBack(bean);
                }
                break;
            case 34:
                if (onGetDataLis != null) {
                    onGetDataLis.onGetData(ByteUtils.byte2Int(buffer, 2));
                }
                break;
            case 69: {//氧多参数加载情况
                // Layout is a 2-byte sub-type, a 13-byte device id plus one skipped byte, a 2-byte
                // state and 4 status bytes, ending at offset 22. For a 22-byte body, the id is
                // bytes 2 to 14, byte 15 is skipped, the state is bytes 16 and 17, and the status
                // is bytes 18 to 21.
                if (buffer.length < 22) {
                    break;
                }
                index += 2;
                // Uses the platform default charset to turn the id bytes into text.
                String deviceId = new String(buffer, index, 13);
                index += 14;
                short deviceState = ByteUtils.byte2short(buffer, index);
                index += 2;
                byte[] bs = new byte[4];
                System.arraycopy(buffer, index, bs, 0, bs.length);
                if (onGetNoxLoadStatusListener != null) {
                    onGetNoxLoadStatusListener.onNoxLoadStatus(bs, deviceId, deviceState);
                }
                break;
            }
            // Any sub-type other than 33, 34 and 69 goes first to the notify listener, then to
            // every other-post callback.
            default:
                if (onNotifyDataLis != null) {
                    onNotifyDataLis.onNotify(bean);
                }
                if (otherPostCB != null) {
                    // Null entries are removed in place, and i-- makes sure the element that
                    // shifts into slot i is still visited.
                    for (int i = 0; i < otherPostCB.size(); i++) {
                        SocketCallBack socket = otherPostCB.get(i);
                        if (socket == null) {
                            otherPostCB.remove(i);
                            i--;
                        } else {
                            socket.callBack(bean);
                        }
                    }
                }
                break;
            }
            break;
        }
        case 1025:
            index = 0;
            short dType = -1;
            byte lineState = -1;
            // Needs 17 bytes: a 14-byte device id at 0, the device type at 14 and the online-state
            // byte at 16. With a shorter body, dType and lineState stay -1, and the frame is still
            // passed to the state listeners.
            if (bean != null && bean.getMsgContent() != null && bean.getMsgContent().length >= 17) {
                // 设备号占 14 字节，内容未使用
                new String(bean.getMsgContent(), index, 14);
                index = index + 14;
                dType = ByteUtils.byte2short(bean.getMsgContent(), index);
                index = index + 2;
                lineState = bean.getMsgContent()[index];
                // A state other than 1 on device type 2, 8 or 6 sends updateDeviceCb a fresh
                // FrameBean with message type -1 in place of the received frame.
                if (lineState != 1 && (dType == 2 || dType == 8 || dType == 6)) {
                    if (updateDeviceCb != null) {
                        FrameBean update = new FrameBean();
                        update.setMsgType((short) -1);
                        updateDeviceCb.callBack(update);
                    }
                }
            }
            // -1 in the log means no listener list was ever created, which tells it apart from an
            // empty list (0).
            int stateListenerSize = -1;
            if (statePost != null) {
                stateListenerSize = statePost.size();
            }
            LogUtil.log(TAG + " parsePost online state:" + lineState + ",dType:" + dType + ",stateListenerSize:"
                    + stateListenerSize);
            if (stateListenerSize > 0) {
                for (int i = 0; i < statePost.size(); i++) {
                    SocketCallBack socket = statePost.get(i);
                    if (socket == null) {
                        statePost.remove(i);
                        i--;
                    } else {
                        socket.callBack(bean);
                    }
                }
            }
            break;
        case 1280: {
            index = 0;
            // The device id is 13 bytes at offset 0, byte 13 is skipped and the state sits at
            // bytes 14 and 15, so at least 16 bytes are required.
            if (buffer.length < 16) {
                break;
            }
            String deviceId = new String(buffer, 0, 13);
            index = index + 14;
            short deviceState = ByteUtils.byte2short(buffer, index);
            index += 2;
            // States 6, 8 and 4 carry one extra byte before the point count.
            if (deviceState == 6 || deviceState == 8 || deviceState == 4) {
                index++;
            }
            if (index >= buffer.length) {
                break;
            }
            // The count is a signed byte, so stored values above 127 read as negative and give no
            // points.
            byte num = buffer[index];
            index++;
            // Each point is 20 bytes unless an OnParseData supplies another length.
            int realTimeDataLength = 20;
            if (parseData != null) {
                realTimeDataLength = parseData.realtTimeBytes();
            }
            // Stops early when the remaining bytes cannot hold a whole point. For example, with
            // state 2 the count is at 16 and points start at 17; a 57-byte body with 20-byte
            // points yields 17..36 and 37..56, and then 57+20 exceeds 57, so the loop ends.
            for (int i = 0; i < num && realTimeDataLength >= 0
                    && index + realTimeDataLength <= buffer.length; i++) {
                byte[] bb = new byte[realTimeDataLength];
                System.arraycopy(buffer, index, bb, 0, bb.length);
                index = index + realTimeDataLength;
                if (onGetRealLis != null) {
                    onGetRealLis.onRealTime(bb, deviceId, deviceState);
                }
            }
            break;
        }
        case 1286:
            // Raw-data frames are handed over whole, with no parsing.
            if (rawDataCb != null) {
                rawDataCb.callBack(bean);
            }
            break;

        default:
            // Every message type not listed above goes to all other-post callbacks, with the same
            // in-place null removal.
            if (otherPostCB != null) {
                for (int i = 0; i < otherPostCB.size(); i++) {
                    SocketCallBack socket = otherPostCB.get(i);
                    if (socket == null) {
                        otherPostCB.remove(i);
                        i--;
                    } else {
                        socket.callBack(bean);
                    }

                }
            }
            break;

        }
    }

    /**
     * Header layout: byte 0 is the version, byte 1 the sender, bytes 2-5 the gallery, byte 6 the
     * frame type, 7-8 the frame count, 9-10 the frame number and 11-12 the serial code. At offset
     * 13 comes either the special marker (followed by the device type at 15 and the message type
     * at 17) or the message type directly. The array must hold at least the header, since bytes
     * are indexed directly.
     */
    public static FrameBean byte2Package(byte[] pcg) {
        FrameBean bean = new FrameBean();
        int index = 7;
        bean.setVersonCode(pcg[0]);
        bean.setFrom(pcg[1]);
        bean.setGallery(ByteUtils.byte2Int(pcg, 2));
        bean.setType(pcg[6]);
        bean.setFrameCount(ByteUtils.byte2short(pcg, index));
        index = index + 2;
        bean.setFrameNum(ByteUtils.byte2short(pcg, index));
        index = index + 2;
        bean.setFrameXuhao(ByteUtils.byte2short(pcg, index));
        index = index + 2;
        short sepecailIndentify = ByteUtils.byte2short(pcg, index);
        if (sepecailIndentify == FrameBean.SPECIAL_INDENTIFY) {
            bean.setDeviceType(ByteUtils.byte2short(pcg, index + 2));
            bean.setSpecialIndentify(FrameBean.SPECIAL_INDENTIFY);
            index = index + 4;
            bean.setMsgType(ByteUtils.byte2short(pcg, index));
            index = index + 2;
            // The last 8 bytes of the packet never enter the body. A 40-byte packet with the
            // marker gives 40-19-8 = 13 body bytes from offset 19; without the marker it gives
            // 40-15-8 = 17 bytes from offset 15. Math.max stops a shorter packet from producing a
            // negative size.
            byte[] content = new byte[Math.max(0, pcg.length - index - 8)];
            for (int i = 0; i < content.length; i++) {
                content[i] = pcg[i + index];
            }
            bean.setMsgContent(content);
        } else {
            bean.setMsgType(ByteUtils.byte2short(pcg, index));
            index = index + 2;
            byte[] content = new byte[Math.max(0, pcg.length - index - 8)];
            for (int i = 0; i < content.length; i++) {
                content[i] = pcg[i + index];
            }
            bean.setMsgContent(content);
        }
        return bean;
    }

    public static List<FrameBean> createPackage(byte[] msg, short msgType, short deviceType, byte type) {
        // A new serial code is taken once, so all frames of this message share it.
        short serialCode = FrameBean.createNewSerialCode();
        return createPackage(msg, msgType, deviceType, type, serialCode);
    }

    /**
     * 数据报文分包方法
     *
     * @param msg 消息内容
     * @param msgType 消息类型(指令内容)
     * @param deviceType 设备类型
     * @param type POST=1;REQUEST=2;RESPONSE=3
     * @param serialCode 消息识别码
     */
    public static List<FrameBean> createPackage(byte[] msg, short msgType, short deviceType, byte type,
                                                short serialCode) {
        List<ByteBuffer> pags = new ArrayList<ByteBuffer>();
        {
            // The window holds 4 bytes. When it is full and matches an end marker, a cut is
            // recorded at i-2 and the window is cleared; otherwise the oldest byte is dropped. A
            // match whose fourth byte is at i=7 cuts at 5, so the first piece is msg[0..4].
            MyQueue queue = new MyQueue(4);
            List<Integer> lit = new ArrayList<Integer>();
            for (int i = 0; i < msg.length; i++) {
                queue.write(msg[i]);
                if (queue.isFull()) {
                    if (queue.TryToMatchEnd()) {
                        lit.add(i - 2);
                        queue.clear();
                    } else {
                        queue.read();
                    }
                }
            }
            int p = 0;
            for (int i = 0; i < lit.size(); i++) {
                int index = lit.get(i);
                // Each piece runs from the previous cut up to this cut, in a heap buffer of
                // exactly that size; the piece after the last cut is placed in a direct buffer.
                ByteBuffer bBuffer = ByteBuffer.allocate(index - p);
                bBuffer.position(0);
                bBuffer.put(msg, p, index - p);
                pags.add(bBuffer);
                p = index;
            }
            if (p < msg.length) {
                ByteBuffer bBuffer = ByteBuffer.allocateDirect(msg.length - p);
                bBuffer.position(0);
                bBuffer.put(msg, p, msg.length - p);
                pags.add(bBuffer);
            }
        }

        List<FrameBean> results = new ArrayList<>();

        // An empty message yields no pieces, and the else branch then builds one frame with an
        // empty body, so the caller always gets at least one frame.
        if (pags.size() > 0) {
            for (short i = 0; i < pags.size(); i++) {
                FrameBean bean = new FrameBean();
                // A deviceType of 0 leaves out the special marker, which matches the marker-less
                // header layout in byte2Package.
                if (deviceType != 0) {
                    bean.setDeviceType(deviceType);
                    bean.setSpecialIndentify(FrameBean.SPECIAL_INDENTIFY);
                }
                bean.setFrameXuhao(serialCode);
                // Every frame carries the total piece count and its own index as the frame number,
                // so the receiver can reassemble them using the shared serial code.
                bean.setFrameCount((short) pags.size());
                bean.setFrameNum(i);
                // Outgoing frames always use sender 1 and version 0.
                bean.setFrom((byte) 1);
                bean.setGallery(gallery);
                // After put, the position equals the capacity, so limit() gives the piece length;
                // flip keeps that limit and rewinds to 0 so get reads from the start.
                byte[] bb = new byte[pags.get(i).limit()];
                pags.get(i).flip();
                for (int j = 0; j < bb.length; j++) {
                    bb[j] = pags.get(i).get();
                }
                bean.setMsgContent(bb);
                bean.setMsgType(msgType);
                bean.setType(type);
                bean.setVersonCode((byte) 0);
                results.add(bean);
            }
            return results;

        } else {
            FrameBean bean = new FrameBean();
            if (deviceType != 0) {
                bean.setDeviceType(deviceType);
                bean.setSpecialIndentify(FrameBean.SPECIAL_INDENTIFY);
            }
            bean.setFrameXuhao(serialCode);
            bean.setFrameCount((short) 1);
            bean.setFrameNum((short) 0);
            bean.setFrom((byte) 1);
            bean.setGallery(gallery);
            byte[] bb = new byte[0];
            bean.setMsgContent(bb);
            bean.setMsgType(msgType);
            bean.setType(type);
            bean.setVersonCode((byte) 0);
            results.add(bean);
            return results;
        }
    }

    private SocketCallBack updateDeviceCb;

    public void setUpdateDeviceCb(SocketCallBack updateDeviceCb) {
        this.updateDeviceCb = updateDeviceCb;
    }

    public SocketCallBack getUpdateDeviceCb() {
        return updateDeviceCb;
    }

    /**
     * 对收到ACK包进行解析，解析出来的数据，将封装成对象或者某种格式
     */
    public void parseACK(FrameBean bean) {
        // Only message type 256 is handled. The frame's serial code finds the cached request, and
        // that request's notice code tells which command this ACK answers; codes outside 0 to 5
        // are ignored.
        short msgState = bean.getMsgType();
        switch (msgState) {
        case 256:
            CacheCommUtils.CacheBean cache = cacheUtils.getCache(bean.getFrameXuhao());
            short noticeCode = cache.getNoticeCode();
            switch (noticeCode) {
            case 0:
                if (onPhoneAckLis != null) {
                    // Codes 0 and 1 both reach the phone listener and differ only in the boolean;
                    // the result is the first two body bytes as a short.
                    onPhoneAckLis.onPhoneResult(true, ByteUtils.byte2short(bean.getMsgContent(), 0), "");
                }
                break;
            case 1:
                if (onPhoneAckLis != null) {
                    onPhoneAckLis.onPhoneResult(false, ByteUtils.byte2short(bean.getMsgContent(), 0), "");
                }
                break;
            case 2:
                //指令实现返回结果，进行处理或者跳转等
                if (onSeeRealTimeLis != null) {
                    // Codes 2 and 3 report the start and end of the real-time view, and codes 4
                    // and 5 below report the start and end of collection.
                    onSeeRealTimeLis.beginSeeRealTime(ByteUtils.byte2short(bean.getMsgContent(), 0));
                }
                break;
            case 3:
                if (onSeeRealTimeLis != null) {
                    onSeeRealTimeLis.endSeeRealTime(ByteUtils.byte2short(bean.getMsgContent(), 0));
                }
                break;

            case 4:
                if (onCollectACKLis != null) {
                    onCollectACKLis.startCollACK(ByteUtils.byte2short(bean.getMsgContent(), 0));
                }
                break;

            case 5:
                if (onCollectACKLis != null) {
                    onCollectACKLis.endCollACK(ByteUtils.byte2short(bean.getMsgContent(), 0));
                }
                break;
            }

            break;
        }

    }

    private OnPhoneStateListener onPhoneAckLis;

    public void setOnPhoneAckLis(OnPhoneStateListener onPhoneAckLis) {

        this.onPhoneAckLis = onPhoneAckLis;
    }

    private OnCollectACKListener onCollectACKLis;

    public void setOnCollectAckLis(OnCollectACKListener onCollectACKLis) {
        this.onCollectACKLis = onCollectACKLis;
    }

    private OnGetRealTimeListener onGetRealLis;

    public void setOnGetRealLis(OnGetRealTimeListener onGetRealLis) {
        this.onGetRealLis = onGetRealLis;
    }

    private OnGetNoxLoadStatusListener onGetNoxLoadStatusListener;

    public void setOnGetNoxLoadStatusListener(OnGetNoxLoadStatusListener onGetNoxLoadStatusListener) {
        this.onGetNoxLoadStatusListener = onGetNoxLoadStatusListener;
    }

    private OnSeeRealTimeListener onSeeRealTimeLis;//查看实时数据波形回调

    public void SetSeeRealTimeACKLis(OnSeeRealTimeListener seeLis) {
        onSeeRealTimeLis = seeLis;
    }

    public interface OnParseData {
        /**
         * The value returned here sets how many bytes each real-time point takes when message 1280
         * is split into points.
         */
        int realtTimeBytes();// 解析设备的一点数据的字节长度，作用是查看实时数据使用
    }

    public interface OnPhoneStateListener {
        //指令执行结果
        void onPhoneResult(boolean start, short result, String str);
    }

    public interface OnSeeRealTimeListener {
        //查看实时数据波形回调
        void beginSeeRealTime(short commond);//开始查看实时数据波形;

        void endSeeRealTime(short commond);//结束查看实时数据波形
    }

    public interface OnServerGetDataListener {
        void onGetData(int count);//接受到总数据量
    }

    public interface OnCollectACKListener {
        //启动设备返回值
        void startCollACK(short commond);

        //停止设备返回值
        void endCollACK(short commond);

    }

    public interface onLongConnLoginLis {
        void loginResult(boolean isSuccess, String errorMessage);
    }

    public interface OnGetNoxLoadStatusListener {
        void onNoxLoadStatus(byte[] device, String deviceId, short deviceState);
    }

    public interface OnGetRealTimeListener {
        void onRealTime(byte[] _realtime, String deviceId, short deviceState);//实时数据
    }

    public interface OnNotifyDataListener {
        void onNotify(FrameBean bean); //上传信息，用于告知
    }
}
