package com.pelrerex.pro.bluetooth;

import com.pelrerex.pro.bean.BaseClock;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A RestOn/Pillow Bluetooth packet, big-endian:
 * head (8 bytes): 0x12 0xEF, short length of the whole packet, version 0, packet type (0 ack, 1
 * notice, 2 request/response), packet sequence, 0;
 * body: message type, short message sequence, content;
 * one CRC8 byte over all bytes before it.
 * A reply carries the message type and sequence of its request; an ack carries the packet
 * sequence of the notice it answers.
 */
public class DataPacket {
	public static final int HEAD_LEN = 8;
	private static final int MAX_LEN = 4096;

	private static short senquence = 0;
	private static byte packSenquence = 0;

	public PacketHead head;
	public PacketBody msg;
	public ByteBuffer buffer;

	public DataPacket() {
		head = new PacketHead();
	}

	public static synchronized short getSenquence() {
		return ++senquence;
	}

	public static synchronized byte getPackSenquence() {
		return ++packSenquence;
	}

	/**
	 * Encodes head and msg into buffer.
	 */
	public void fill(byte packetType, byte packSeq) {
		ByteBuffer body = ByteBuffer.allocate(MAX_LEN).order(ByteOrder.BIG_ENDIAN);
		body.put(msg.type);
		body.putShort(msg.senquence);
		if (msg.content != null) {
			msg.content.write(body);
		}
		head.type = packetType;
		head.senquence = packSeq;
		head.length = HEAD_LEN + body.position() + 1;

		buffer = ByteBuffer.allocate(head.length).order(ByteOrder.BIG_ENDIAN);
		buffer.put((byte) 0x12).put((byte) 0xEF).putShort((short) head.length);
		buffer.put((byte) 0).put(head.type).put(head.senquence).put((byte) 0);
		buffer.put(body.array(), 0, body.position());
		buffer.put(CRC.CRC8((byte) 0, buffer.array(), head.length - 1));
	}

	/**
	 * True when buf (from position 0 to its limit) is one whole packet with a good CRC.
	 */
	public static boolean check(ByteBuffer buf) {
		int len = buf.limit();
		if (len < HEAD_LEN + 4 || buf.get(0) != 0x12 || buf.get(1) != (byte) 0xEF) {
			return false;
		}
		if ((buf.getShort(2) & 0xffff) != len) {
			return false;
		}
		return CRC.CRC8((byte) 0, buf.array(), len - 1) == buf.get(len - 1);
	}

	/**
	 * Reads head and body from buf (position 0); the content class follows the packet type and
	 * message type. False for a short packet or a message it does not know.
	 */
	public boolean parse(ByteBuffer buf) {
		try {
			byte[] h = new byte[HEAD_LEN];
			buf.position(0);
			buf.get(h);
			if (!head.parse(h)) {
				return false;
			}
			byte type = buf.get();
			short seq = buf.getShort();
			BasePacket content = newContent(head.type, type);
			if (content == null) {
				return false;
			}
			content.read(buf);
			msg = new PacketBody(type, seq, content);
			return buf.position() <= buf.limit() - 1;
		} catch (BufferUnderflowException e) {
			return false;
		} catch (IndexOutOfBoundsException e) {
			return false;
		}
	}

	private static BasePacket newContent(byte packetType, byte msgType) {
		if (packetType == 0) {
			return new MsgAckReport();
		}
		if (packetType == 1) {
			switch (msgType) {
			case 5:
				return new MsgDeviceStatusReport();
			case 7:
				return new MsgRealUpReport();
			case 29:
				return new MsgRealRawUpReport();
			}
			return null;
		}
		switch (msgType) {
		case 0:
		case 1:
			return new MsgLoginResponse();
		case 9:
			return new MsgHistoryQueryResponse();
		case 11:
			return new MsgHistoryDownResponse();
		case 16:
		case 25:
		case 30:
		case 32:
			return new MsgResultCodeResponse();
		case 20:
			return new MsgDeviceVersionResponse();
		case 21:
			return new MsgUpdateUpResponse();
		case 26:
			return new MsgGetSamplingResponse();
		case 27:
			return new MsgGetDeviceProductInfo();
		case 28:
			return new MsgGetDevicePowerStatusResponse();
		}
		return null;
	}

	@Override
	public String toString() {
		return "DataPacket[type:" + head.type + ",pseq:" + head.senquence + ",len:"
				+ head.length + (msg == null ? "" : ",msg:" + msg.type + ",seq:" + msg.senquence)
				+ "]";
	}

	// A value of size 1, 2 or 4 bytes; 1 and 2 are unsigned.
	static void putValue(ByteBuffer buf, int value, int size) {
		if (size == 1) {
			buf.put((byte) value);
		} else if (size == 2) {
			buf.putShort((short) value);
		} else {
			buf.putInt(value);
		}
	}

	static int getValue(ByteBuffer buf, int size) {
		if (size == 1) {
			return buf.get() & 0xff;
		} else if (size == 2) {
			return buf.getShort() & 0xffff;
		}
		return buf.getInt();
	}

	// Records as the device sends them: desc, short count, count rows of desc's fields.
	static int[][] readRecords(ByteBuffer buf, StructureDesc desc) {
		int count = buf.getShort() & 0xffff;
		int[][] values = new int[count][desc.descs.length];
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < desc.descs.length; j++) {
				values[i][j] = getValue(buf, desc.descs[j].size);
			}
		}
		return values;
	}

	public static class PacketHead {
		public byte type;
		public byte senquence;
		public int length;

		public boolean parse(byte[] h) {
			if (h.length < HEAD_LEN || h[0] != 0x12 || h[1] != (byte) 0xEF || h[4] != 0) {
				return false;
			}
			int len = ((h[2] & 0xff) << 8) | (h[3] & 0xff);
			if (len < HEAD_LEN + 4 || len > MAX_LEN) {
				return false;
			}
			length = len;
			type = h[5];
			senquence = h[6];
			return true;
		}
	}

	public static class PacketBody {
		public byte type;
		public short senquence;
		public BasePacket content;

		public PacketBody(byte type, short senquence, BasePacket content) {
			this.type = type;
			this.senquence = senquence;
			this.content = content;
		}
	}

	/**
	 * Message content; an empty one for requests that carry none.
	 */
	public static class BasePacket {
		void write(ByteBuffer buf) {
		}

		void read(ByteBuffer buf) {
		}
	}

	public static class StructureDesc {
		public FieldDesc[] descs;

		public StructureDesc(FieldDesc[] descs) {
			this.descs = descs;
		}

		void write(ByteBuffer buf) {
			buf.put((byte) descs.length);
			for (FieldDesc d : descs) {
				buf.put(d.type).put(d.size);
			}
		}

		static StructureDesc read(ByteBuffer buf) {
			FieldDesc[] d = new FieldDesc[buf.get() & 0xff];
			for (int i = 0; i < d.length; i++) {
				d[i] = new FieldDesc(buf.get(), buf.get());
			}
			return new StructureDesc(d);
		}

		public static class FieldDesc {
			public byte type;
			public byte size;

			public FieldDesc(byte type, byte size) {
				this.type = type;
				this.size = size;
			}
		}
	}

	public static class Version {
		public byte major;
		public byte minor;

		public Version(byte major, byte minor) {
			this.major = major;
			this.minor = minor;
		}
	}

	public static class DeviceConfigItem {
		public byte type;
		public int value;

		public DeviceConfigItem(byte type, int value) {
			this.type = type;
			this.value = value;
		}
	}

	public static class DeviceStatus {
		public DeviceStatusItem[] items;

		public static class DeviceStatusItem {
			public byte type;
		}
	}

	public static class HistoryQuery {
		public int start;
		public int end;

		public HistoryQuery(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}

	public static class HistoryRange {
		public int count;
	}

	public static class HistorySummary {
		public int startTime;
		public int recordCount;
		public int timeStep;
		public int stopMode;
	}

	public static class UpdateSummary extends BasePacket {
		public Version model;
		public Version newVer;
		public int fileSize;
		public int crcDes;
		public int crcBin;

		public UpdateSummary(Version model, Version newVer, int fileSize, int crcDes, int crcBin) {
			this.model = model;
			this.newVer = newVer;
			this.fileSize = fileSize;
			this.crcDes = crcDes;
			this.crcBin = crcBin;
		}

		@Override
		void write(ByteBuffer buf) {
			buf.put(model.major).put(model.minor).put(newVer.major).put(newVer.minor);
			buf.putInt(fileSize).putInt(crcDes).putInt(crcBin);
		}
	}

	public static class UpdateDetail extends BasePacket {
		public int startIndex;
		public short len;
		public byte[] data;

		public UpdateDetail(int startIndex, short len, byte[] data) {
			this.startIndex = startIndex;
			this.len = len;
			this.data = data;
		}

		@Override
		void write(ByteBuffer buf) {
			buf.putInt(startIndex).putShort(len).put(data, 0, len & 0xffff);
		}
	}

	// ---- requests ----

	public static class MsgLoginRequest extends BasePacket {
		private byte[] deviceId;
		private int timestamp;
		private StructureDesc desc;
		private Object[] values;

		public MsgLoginRequest(byte[] deviceId, int timestamp, StructureDesc desc, Object[] values) {
			this.deviceId = deviceId;
			this.timestamp = timestamp;
			this.desc = desc;
			this.values = values;
		}

		// id length, id, time, desc, one value per field (numbers of any kind)
		@Override
		void write(ByteBuffer buf) {
			buf.put((byte) deviceId.length).put(deviceId).putInt(timestamp);
			desc.write(buf);
			for (int i = 0; i < desc.descs.length; i++) {
				putValue(buf, ((Number) values[i]).intValue(), desc.descs[i].size);
			}
		}
	}

	public static class MsgLogoutRequest extends BasePacket {
		private int timestamp;

		public MsgLogoutRequest(int timestamp) {
			this.timestamp = timestamp;
		}

		@Override
		void write(ByteBuffer buf) {
			buf.putInt(timestamp);
		}
	}

	public static class MsgNoticeReport extends BasePacket {
		private NoticeItem item;

		public MsgNoticeReport(NoticeItem item) {
			this.item = item;
		}

		@Override
		void write(ByteBuffer buf) {
			buf.put(item.code).put(item.value);
		}

		public static class NoticeItem {
			public byte code;
			public byte value;

			public NoticeItem(byte code) {
				this.code = code;
			}

			public NoticeItem(byte code, byte value) {
				this.code = code;
				this.value = value;
			}
		}
	}

	public static class MsgHistoryQueryRequest extends BasePacket {
		private byte kind;
		private HistoryQuery query;

		// kind 0: summary list, 1: range
		public MsgHistoryQueryRequest(byte kind, HistoryQuery query) {
			this.kind = kind;
			this.query = query;
		}

		@Override
		void write(ByteBuffer buf) {
			buf.put(kind).putInt(query.start).putInt(query.end);
		}
	}

	public static class MsgHistoryDownRequest extends BasePacket {
		private int startTime;
		private int startIndex;
		private short count;
		private StructureDesc desc;

		public MsgHistoryDownRequest(int startTime, int startIndex, short count, StructureDesc desc) {
			this.startTime = startTime;
			this.startIndex = startIndex;
			this.count = count;
			this.desc = desc;
		}

		@Override
		void write(ByteBuffer buf) {
			buf.putInt(startTime).putInt(startIndex).putShort(count);
			desc.write(buf);
		}
	}

	public static class MsgSetDeviceConfigRequest extends BasePacket {
		private DeviceConfigItem[] items;

		public MsgSetDeviceConfigRequest(DeviceConfigItem[] items) {
			this.items = items;
		}

		@Override
		void write(ByteBuffer buf) {
			buf.put((byte) items.length);
			for (DeviceConfigItem item : items) {
				buf.put(item.type).putInt(item.value);
			}
		}
	}

	public static class MsgUpdateUpRequest extends BasePacket {
		private byte kind;
		private BasePacket part;

		// kind 0: summary, 1: a piece of the file
		public MsgUpdateUpRequest(byte kind, UpdateSummary summary) {
			this.kind = kind;
			this.part = summary;
		}

		public MsgUpdateUpRequest(byte kind, UpdateDetail detail) {
			this.kind = kind;
			this.part = detail;
		}

		@Override
		void write(ByteBuffer buf) {
			buf.put(kind);
			part.write(buf);
		}
	}

	public static class MsgSetSamplingRequest extends BasePacket {
		private int timestamp;
		private byte status;

		public MsgSetSamplingRequest(int timestamp, byte status) {
			this.timestamp = timestamp;
			this.status = status;
		}

		@Override
		void write(ByteBuffer buf) {
			buf.putInt(timestamp).put(status);
		}
	}

	public static class MsgSetSleepRemindRequest extends BasePacket {
		private BaseClock clock;

		public MsgSetSleepRemindRequest(BaseClock clock) {
			this.clock = clock;
		}

		// enable, hour, minute, week bits; all 0 without a clock
		@Override
		void write(ByteBuffer buf) {
			if (clock == null) {
				buf.put(new byte[4]);
				return;
			}
			buf.put((byte) clock.enable).put((byte) clock.hour).put((byte) clock.minute)
					.put(clock.getWeekRepeat());
		}
	}

	public static class MsgSetAlarmTimePackage extends BasePacket {
		private byte[] data;

		public MsgSetAlarmTimePackage(byte autoGet, byte autoMove, byte hour, byte minute, byte week) {
			data = new byte[] { autoGet, autoMove, hour, minute, week };
		}

		@Override
		void write(ByteBuffer buf) {
			buf.put(data);
		}
	}

	/**
	 * Request (empty) and reply: result, then the MDID as length and bytes.
	 */
	public static class MsgGetDeviceProductInfo extends BasePacket {
		public byte result;
		public String deviceMDID;

		@Override
		void read(ByteBuffer buf) {
			result = buf.get();
			byte[] b = new byte[buf.get() & 0xff];
			buf.get(b);
			deviceMDID = new String(b);
		}
	}

	// ---- replies and notices ----

	public static class MsgLoginResponse extends BasePacket {
		public byte retCode;

		@Override
		void read(ByteBuffer buf) {
			retCode = buf.get();
		}
	}

	public static class MsgResultCodeResponse extends BasePacket {
		public byte retCode;

		@Override
		void read(ByteBuffer buf) {
			retCode = buf.get();
		}
	}

	public static class MsgAckReport extends BasePacket {
		public byte rAck;

		@Override
		void read(ByteBuffer buf) {
			rAck = buf.get();
		}
	}

	public static class MsgGetSamplingResponse extends BasePacket {
		public byte retCode;
		public byte status;

		@Override
		void read(ByteBuffer buf) {
			retCode = buf.get();
			status = buf.get();
		}
	}

	/**
	 * kind (as asked), count, then count ranges (int count) or summaries (int start, short
	 * records, byte time step, byte stop mode).
	 */
	public static class MsgHistoryQueryResponse extends BasePacket {
		public Object responseMsg;

		@Override
		void read(ByteBuffer buf) {
			byte kind = buf.get();
			int n = buf.get() & 0xff;
			if (kind == 1) {
				HistoryRange[] ranges = new HistoryRange[n];
				for (int i = 0; i < n; i++) {
					ranges[i] = new HistoryRange();
					ranges[i].count = buf.getInt();
				}
				responseMsg = ranges;
			} else {
				HistorySummary[] summarys = new HistorySummary[n];
				for (int i = 0; i < n; i++) {
					summarys[i] = new HistorySummary();
					summarys[i].startTime = buf.getInt();
					summarys[i].recordCount = buf.getShort() & 0xffff;
					summarys[i].timeStep = buf.get() & 0xff;
					summarys[i].stopMode = buf.get();
				}
				responseMsg = summarys;
			}
		}
	}

	public static class MsgHistoryDownResponse extends BasePacket {
		public int count;
		public int[][] values;
		public StructureDesc desc;

		@Override
		void read(ByteBuffer buf) {
			desc = StructureDesc.read(buf);
			values = readRecords(buf, desc);
			count = values.length;
		}
	}

	public static class MsgDeviceVersionResponse extends BasePacket {
		public byte retCode;
		public Version SWVersion;

		@Override
		void read(ByteBuffer buf) {
			retCode = buf.get();
			SWVersion = new Version(buf.get(), buf.get());
		}
	}

	public static class MsgUpdateUpResponse extends BasePacket {
		public int count;

		@Override
		void read(ByteBuffer buf) {
			count = buf.getShort() & 0xffff;
		}
	}

	public static class MsgGetDevicePowerStatusResponse extends BasePacket {
		public byte retCode;
		public byte batteryPer;

		@Override
		void read(ByteBuffer buf) {
			retCode = buf.get();
			batteryPer = buf.get();
		}
	}

	public static class MsgDeviceStatusReport extends BasePacket {
		public DeviceStatus status;

		@Override
		void read(ByteBuffer buf) {
			status = new DeviceStatus();
			status.items = new DeviceStatus.DeviceStatusItem[buf.get() & 0xff];
			for (int i = 0; i < status.items.length; i++) {
				status.items[i] = new DeviceStatus.DeviceStatusItem();
				status.items[i].type = buf.get();
			}
		}
	}

	public static class MsgRealUpReport extends BasePacket {
		public int[][] values;
		public StructureDesc desc;

		@Override
		void read(ByteBuffer buf) {
			desc = StructureDesc.read(buf);
			values = readRecords(buf, desc);
		}
	}

	/**
	 * short count, then count unsigned 16-bit raw values.
	 */
	public static class MsgRealRawUpReport extends BasePacket {
		public int[] values;

		@Override
		void read(ByteBuffer buf) {
			values = new int[buf.getShort() & 0xffff];
			for (int i = 0; i < values.length; i++) {
				values[i] = buf.getShort() & 0xffff;
			}
		}
	}
}
