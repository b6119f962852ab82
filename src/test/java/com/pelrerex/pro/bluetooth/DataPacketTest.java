package com.pelrerex.pro.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelrerex.pro.bluetooth.DataPacket.HistoryQuery;
import com.pelrerex.pro.bluetooth.DataPacket.HistoryRange;
import com.pelrerex.pro.bluetooth.DataPacket.MsgAckReport;
import com.pelrerex.pro.bluetooth.DataPacket.MsgHistoryQueryRequest;
import com.pelrerex.pro.bluetooth.DataPacket.MsgHistoryQueryResponse;
import com.pelrerex.pro.bluetooth.DataPacket.MsgLoginRequest;
import com.pelrerex.pro.bluetooth.DataPacket.MsgLoginResponse;
import com.pelrerex.pro.bluetooth.DataPacket.MsgNoticeReport;
import com.pelrerex.pro.bluetooth.DataPacket.MsgNoticeReport.NoticeItem;
import com.pelrerex.pro.bluetooth.DataPacket.MsgRealUpReport;
import com.pelrerex.pro.bluetooth.DataPacket.PacketBody;
import com.pelrerex.pro.bluetooth.DataPacket.StructureDesc;
import com.pelrerex.pro.bluetooth.DataPacket.StructureDesc.FieldDesc;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Requests encode as BleHelper builds them, and device replies parse into the classes and values
 * BleHelper reads (login, history range, realtime).
 */
public class DataPacketTest {

	// as BleHelper.buildDataPacket, with fixed sequences
	private static DataPacket request(byte pt, byte mt, short seq, byte pseq,
			DataPacket.BasePacket content) {
		DataPacket pack = new DataPacket();
		pack.msg = new PacketBody(mt, seq, content);
		pack.fill(pt, pseq);
		return pack;
	}

	// a device packet: head, body, CRC8
	private static ByteBuffer reply(int pt, int pseq, int mt, int seq, int... content) {
		int len = 8 + 3 + content.length + 1;
		byte[] b = new byte[len];
		int i = 0;
		for (int v : new int[] { 0x12, 0xEF, len >> 8, len, 0, pt, pseq, 0, mt, seq >> 8, seq }) {
			b[i++] = (byte) v;
		}
		for (int v : content) {
			b[i++] = (byte) v;
		}
		b[len - 1] = CRC.CRC8((byte) 0, b, len - 1);
		return ByteBuffer.wrap(b);
	}

	private static DataPacket parse(ByteBuffer buf) {
		DataPacket packet = new DataPacket();
		assertTrue(DataPacket.check(buf));
		assertTrue(packet.parse(buf));
		return packet;
	}

	@Test
	public void loginRoundTrip() {
		StructureDesc desc = new StructureDesc(new FieldDesc[] {
				new FieldDesc((byte) 2, (byte) 4), new FieldDesc((byte) 3, (byte) 4) });
		DataPacket pack = request((byte) 2, (byte) 0, (short) 0x0102, (byte) 7,
				new MsgLoginRequest("AB-1234".getBytes(), 0x5F000001, desc,
						new Object[] { 1234, 28800 }));
		byte[] expected = { 0x12, (byte) 0xEF, 0, 37, 0, 2, 7, 0, 0, 1, 2, 7, 'A', 'B', '-',
				'1', '2', '3', '4', 0x5F, 0, 0, 1, 2, 2, 4, 3, 4, 0, 0, 0x04, (byte) 0xD2, 0,
				0, 0x70, (byte) 0x80, 0 };
		expected[36] = CRC.CRC8((byte) 0, expected, 36);
		assertEquals(37, pack.buffer.limit());
		assertArrayEquals(expected, pack.buffer.array());

		DataPacket resp = parse(reply(2, 9, 0, 0x0102, 0));
		assertEquals(0, resp.msg.type);
		assertEquals(pack.msg.senquence, resp.msg.senquence);
		assertEquals(0, ((MsgLoginResponse) resp.msg.content).retCode);
	}

	@Test
	public void historyRangeRoundTrip() {
		DataPacket pack = request((byte) 2, (byte) 9, (short) 5, (byte) 1,
				new MsgHistoryQueryRequest((byte) 1, new HistoryQuery(1000, 0x01020304)));
		byte[] expected = { 0x12, (byte) 0xEF, 0, 21, 0, 2, 1, 0, 9, 0, 5, 1, 0, 0, 0x03,
				(byte) 0xE8, 1, 2, 3, 4, 0 };
		expected[20] = CRC.CRC8((byte) 0, expected, 20);
		assertArrayEquals(expected, pack.buffer.array());

		// kind 1, one range of 3 nights
		DataPacket resp = parse(reply(2, 2, 9, 5, 1, 1, 0, 0, 0, 3));
		HistoryRange[] range = (HistoryRange[]) ((MsgHistoryQueryResponse) resp.msg.content).responseMsg;
		assertEquals(3, range[0].count);
	}

	@Test
	public void realtimeNoticeAckAndReport() {
		DataPacket pack = request((byte) 1, (byte) 6, (short) 9, (byte) 4,
				new MsgNoticeReport(new NoticeItem((byte) 0)));
		byte[] expected = { 0x12, (byte) 0xEF, 0, 14, 0, 1, 4, 0, 6, 0, 9, 0, 0, 0 };
		expected[13] = CRC.CRC8((byte) 0, expected, 13);
		assertArrayEquals(expected, pack.buffer.array());

		// acked at packet level: head type 0, the notice's packet sequence
		DataPacket ack = parse(reply(0, 4, 6, 0, 0));
		assertEquals(0, ack.head.type);
		assertEquals(pack.head.senquence, ack.head.senquence);
		assertEquals(0, ((MsgAckReport) ack.msg.content).rAck);

		// report 7: breath (1 byte), heart (2 bytes), status; two records
		DataPacket real = parse(reply(1, 5, 7, 0, 3, 0, 1, 1, 2, 2, 1, 0, 2,
				16, 0, 70, 0, 18, 0x01, 0x2C, 1));
		assertEquals(1, real.head.type);
		MsgRealUpReport report = (MsgRealUpReport) real.msg.content;
		assertEquals(1, report.desc.descs[1].type);
		assertArrayEquals(new int[] { 16, 70, 0 }, report.values[0]);
		assertArrayEquals(new int[] { 18, 300, 1 }, report.values[1]);
	}

	@Test
	public void damagedPacketIsRejected() {
		ByteBuffer buf = reply(2, 9, 0, 1, 0);
		buf.array()[11] = 1; // retCode changed after the CRC was made
		assertFalse(DataPacket.check(buf));
		// a message type the protocol does not have
		assertFalse(new DataPacket().parse(reply(2, 9, 99, 1, 0)));
	}
}
