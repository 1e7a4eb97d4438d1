/*
 * Holds a 30-byte packet header: ToByteArr writes the fields in declaration order and InitData
 * reads them back from the same offsets, so the two must change together.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;

import java.nio.ByteBuffer;

class utp_header
	{
		int  flag;	
		int  crc;
		byte type_version;
		byte ext;
		short connid;
		int tv_usec;
		int reply_micro;
		int windowsize;	
		short seq_nr;
		short ack_nr;
		short payload;
		
		public utp_header()
		{
			flag = 0;
			crc = 0;
			type_version = 0;
			ext = 0;
			connid = 0;
			tv_usec = 0;
			reply_micro = 0;
			windowsize = 0;	
			seq_nr = 0;
			ack_nr = 0;
			payload = 0;
		}
		public byte[] ToByteArr()
		{
			// Capacity 30 is filled exactly: two ints, two bytes, a short, three ints and three
			// shorts.
			ByteBuffer buf = ByteBuffer.allocate(30);
			buf.putInt(flag);
			buf.putInt(crc);
			buf.put(type_version);
			buf.put(ext);
			buf.putShort(connid);
			buf.putInt(tv_usec);
			buf.putInt(reply_micro);
			buf.putInt(windowsize);
			buf.putShort(seq_nr);
			buf.putShort(ack_nr);
			buf.putShort(payload);
			return buf.array();
		}
		public static short Len()
		{
			return 30;
		}
		public boolean InitData(byte[] buf)
		{
			boolean bRet = false;
			// Input under 30 bytes leaves every field as it was and returns false; bytes past
			// offset 29 are ignored.
			if(buf.length >= Len())
			{
				flag = Base.byteToInt(buf, 0);
				crc = Base.byteToInt(buf, 4); 
				type_version = buf[8];
				ext = buf[9];
				connid = Base.byteToShort(buf, 10);
				tv_usec = Base.byteToInt(buf, 12);
				reply_micro =  Base.byteToInt(buf, 16);
				windowsize =  Base.byteToInt(buf, 20);
				seq_nr = Base.byteToShort(buf, 24);
				ack_nr = Base.byteToShort(buf, 26);
				payload = Base.byteToShort(buf, 28);
				bRet = true;
			}
			return bRet;
		}
	}
