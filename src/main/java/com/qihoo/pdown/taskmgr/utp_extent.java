/*
 * Serializes the 30-byte header followed by ext_next, ext_len and the 8-byte extensions array, 40
 * bytes in all; the constructor starts every field at zero.
 */
package com.qihoo.pdown.taskmgr;

import java.nio.ByteBuffer;

class utp_extent
	{
		utp_header pf;
		byte[] extensions;
		byte ext_next;
		byte ext_len;
		
		public utp_extent() {
			
			pf = new utp_header();
			extensions = new byte[8];
			ext_next = 0;
			ext_len = 0;
			for(int i = 0; i<8; i++)
				extensions[i] = 0;
		}
		
		public static short Len()
		{
			return (short) (utp_header.Len() + 1 + 1 + 8);
		}
		public byte[] ToByteArr()
		{
			ByteBuffer buf = ByteBuffer.allocate(Len());
			buf.put(pf.ToByteArr());
			buf.put(ext_next);
			buf.put(ext_len);
			// extensions must stay 8 bytes long, or this put overflows the buffer.
			buf.put(extensions);
			return buf.array();
		}
	};
