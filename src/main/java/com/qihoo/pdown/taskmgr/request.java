/*
 * Parses and builds a fixed 17-byte message: a length int, a one-byte id, then index, begin and
 * length as ints; input that is too short makes InitData return false.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;

import java.nio.ByteBuffer;

class request
	{
		int len;
		byte id;
		
		int index;
		int begin;
		int length;
		public static short Len()
		{
			return (17);
		}
		public boolean InitData(byte[] buf)
		{
			boolean bRet = false;
			if(buf.length >= Len())
			{
				len = Base.byteToInt(buf, 0);
				id = buf[4];
				index = Base.byteToInt(buf, 5);
				begin = Base.byteToInt(buf, 9);
				length = Base.byteToInt(buf, 13);
				
				bRet = true;
			}
			return bRet;
		}
		public byte[] ToByteArr()
		{
			ByteBuffer buf = ByteBuffer.allocate(Len());
			// Writes 17 as the prefix, not the len field.
			buf.putInt(Len());
			buf.put(id);
			buf.putInt(index);
			buf.putInt(begin);
			buf.putInt(length);
			return buf.array();
		}
	};
