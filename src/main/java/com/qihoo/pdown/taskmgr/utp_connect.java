/*
 * Serializes the 30-byte header followed by ext_next, ext_len, a 20-byte info_hash and a 20-byte
 * peer_id, 72 bytes in all; the constructor sizes both arrays to match.
 */
package com.qihoo.pdown.taskmgr;

import java.nio.ByteBuffer;

class utp_connect
	{
		utp_header pf;
		byte ext_next;
		byte ext_len;
		byte[] info_hash;
		byte[] peer_id;
		
		utp_connect()
		{
			pf = new utp_header();
			info_hash = new byte[20];
			peer_id = new byte[20];
		}
		
		public static short Len()
		{
			return (short) (utp_header.Len() + 1 + 1 + 20 + 20);
		}
		public byte[] ToByteArr()
		{
			ByteBuffer buf = ByteBuffer.allocate(Len());
			buf.put(pf.ToByteArr());
			buf.put(ext_next);
			buf.put(ext_len);
			buf.put(info_hash);
			buf.put(peer_id);

			return buf.array();
		}
	};
