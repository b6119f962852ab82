/*
 * Builds outgoing socket frames: FrameBean2Byte writes the header fields, command type and content
 * in a fixed order, then a CRC32 of those bytes, then the ASCII end marker "$_@-" that MyQueue
 * also matches. The header's source byte is the static FromCode set by setFromCode, not the
 * instance's from field. createNewSerialCode hands out a packet counter shared by all frames.
 */
package com.renledex.socket.bean;

import com.renledex.socket.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * 帧封装成socket帧格式一个字节一个字节发送，接收方从字节流中找到起始标志、结束标志则为一个帧，
 * 解析出命令字内容，若数据有缺陷，发送应答给发送方
 *
 */
//发射帧
public class FrameBean {
	//心跳包 知晓哪个码型终端过来的  睡眠无线码型  睡眠有线码型   夜光码型
	public static final byte WifiRestOn=0x01,WifiBedSimple=0x02, WifiBedDouble =0x03,NoxCode=0x00;

	// 特征码，没有这个特征码不解析
	public static final short SPECIAL_INDENTIFY = (short) 0xC350;
	//流水序号，4个字节不够用了，用shor类型
	private short frameXuhao;
  	//帧序号
	private short frameNum;
	//帧总数
  	private short frameCount;
  	//该版本号定义数据包头标志 0x01
  	private byte versonCode;
  	//Nox，固定码1、睡眠定制码型2、智能垫圈码3、 夜光码4
  	private byte from;
  	//填写该数据包终端码型对应的值
  	private int gallery;
  	//取值0x00-0xFF。0x00:示命令字
  	// 0x01:设备上报的走时数据，换言之就是设备每限时上报的数据
  	// 0x02:无人状况 以上都是走家具
  	private byte type;
  	//特征码
	private short specialIndentify;
  	//命令字类型
  	private  short msgType;
  	//命令内容
  	private  byte[] msgContent;
	//设备从那里过来的宏定义：0 无线设备        1 有线睡眠墊      2 智能互動墊    3 終端    4 觸控屏  5 足浴器（摇摇乐）
	private short deviceType;
	public static byte FromCode=0x01;//无线默认是1
	//包计数，用来区分不同的包，占两个字节
	private static short SerialCode=0;
	/**
	 * Shifts the connection code above the three low bits and sets the low bit to 1; e.g.
	 * connNetCode 2 gives (2<<3)|1 = 17 (0x11). The result is static, so it applies to every frame
	 * encoded afterwards.
	 */
	public static void setFromCode(byte connNetCode) {
		byte from = 1;
		FromCode = (byte) ((connNetCode << 3) |from);
	}
	//取得包序号，若小于0则清0
	public static short createNewSerialCode(){
		SerialCode++;
		if(SerialCode<0){
			SerialCode=0;
		}
		return SerialCode;
	}
	@Override
	public String toString() {
		return "verCode:"+versonCode+",from:"+from+",gallery:"+gallery+",type:"
	  +type+",fCount:"+frameCount +",fNum:"+frameNum+",fXuHao:"+frameXuhao
	  +",msgType:"+msgType+",deviceType:"+deviceType+",msgContent:"
	  +Arrays.toString(msgContent);
	}
	public short getSpecialIndentify() {
		return specialIndentify;
	}
	public void setSpecialIndentify(short specialIndentify) {
		this.specialIndentify = specialIndentify;
	}
	public short getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(short deviceType) {
		this.deviceType = deviceType;
	}
	/**
	 * Adds a fixed 23 bytes of framing to the content length; it throws NullPointerException if no
	 * content was set.
	 */
	public int getPakcageSize(){
		return msgContent.length+23;
	}

	/**
	 * 将帧封装成socket帧格式
	 */
	public static byte[] FrameBean2Byte(FrameBean bean){
		List<Byte> list=new ArrayList<Byte>();
		list.add(bean.versonCode);
		list.add(FromCode);
		addInt2List(bean.gallery,list);
		list.add(bean.type);
		addShort2List(bean.frameCount,list);
		addShort2List(bean.frameNum,list);
		addShort2List(bean.getFrameXuhao(),list);
		// These two fields are written only when nonzero, so a zero value drops them from the
		// frame entirely and msgType moves forward.
		if(bean.getSpecialIndentify()!=0){
			addShort2List(bean.getSpecialIndentify(),list);
		}
		if(bean.getDeviceType()!=0){
			addShort2List(bean.getDeviceType(),list);
		}
		addShort2List(bean.msgType,list);
		// msgContent must be set before encoding; a null array throws here.
		for (int i = 0; i < bean.msgContent.length; i++) {
			byte b=bean.msgContent[i];
			list.add(b);
		}
		// The checksum covers every byte written so far, from the version byte through the
		// content, but not the end marker.
		CRC32 crc=new CRC32();
		byte[] bb=new byte[list.size()];
		for (int i=0 ;i < bb.length;i++){
			bb[i]=list.get(i);
		}
		
		crc.update(bb);
		// The int cast keeps the low 32 bits of the CRC, which are then encoded the same way as
		// the gallery field.
		int c = (int)(crc.getValue() & 0xffffffff);
		addInt2List(c,list);
		// The same four-character marker that MyQueue compares against to detect the end of a
		// frame.
		byte [] ends="$_@-".getBytes();
		for (int i = 0; i < ends.length; i++) {
			list.add(ends[i]);
		}
		byte[] pacg=new byte[list.size()];
		for ( int i = 0; i < pacg.length; i++) {
			  pacg[i]=list.get(i);
		}
		return pacg;
	}
	//将int转成字节后追加到列表
	public static void addInt2List(int source,List<Byte>to){
		byte[] bb=ByteUtils.int2byte(source);
		for (int i = 0; i < bb.length; i++) {
			to.add(bb[i]);
		}

	}
	//将short转成字节后追加到列表
	public static void addShort2List(short souce,List<Byte>to){
		byte[] bb=ByteUtils.short2byte(souce);
		for (int i = 0; i < bb.length; i++) {
			to.add(bb[i]);
		}
	}
	public byte getVersonCode() {
		return versonCode;
	}
	public void setVersonCode(byte versonCode) {
		this.versonCode = versonCode;
	}
	public byte getFrom() {
		return from;
	}
	public void setFrom(byte from) {
		this.from = from;
	}
	public int getGallery() {
		return gallery;
	}
	public void setGallery(int gallery) {
		this.gallery = gallery;
	}
	public byte getType() {
		return type;
	}
	public void setType(byte type) {
		this.type = type;
	}

	public short getFrameCount() {
		return frameCount;
	}
	public void setFrameCount(short frameCount) {
		this.frameCount = frameCount;
	}
	public short getFrameNum() {
		return frameNum;
	}
	public void setFrameNum(short frameNum) {
		this.frameNum = frameNum;
	}
	public short getFrameXuhao() {
		return frameXuhao;
	}
	public void setFrameXuhao(short frameXuhao) {
		this.frameXuhao = frameXuhao;
	}
	public short getMsgType() {
		return msgType;
	}
	public void setMsgType(short msgType) {
		this.msgType = msgType;
	}
	public byte[] getMsgContent() {
		return msgContent;
	}
	public void setMsgContent(byte[] msgContent) {
		this.msgContent = msgContent;
	}
}
