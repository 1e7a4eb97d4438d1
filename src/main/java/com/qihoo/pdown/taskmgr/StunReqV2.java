package com.qihoo.pdown.taskmgr;

import java.nio.ByteBuffer;

/* stun 路由请求数据格式 v2 */
/*
struct {
    uint16_t len;
    uint16_t command;
    uint32_t seq;
} msghead ;

struct
{
    msghead head;
    uint8_t id1[IDLEN];
    uint8_t id2[IDLEN];  
    uint8_t hash[IDLEN];  
	
    uint16_t src_port;
    uint8_t   src_nat;
    uint8_t   padding;
}stun_req_v2;
*/

class StunReqV2{
	msghead head = new msghead();
	byte[] sourceid = new byte[20];
	byte[] targetid = new byte[20];
	byte[] hash = new byte[20];
	short src_port; 
	byte	src_nat;
	byte	padding;
	
	public StunReqV2()
	{
		head.len = 0;
		head.command = 0;
		head.sequence = 0;
		for (int i=0;i<20;i++)
		{
			sourceid[i] = 0;
			targetid[i] = 0;
			hash[i] = 0;
		}
	}
	
	
	/**
	 * The head (2 + 2 + 4 bytes per the layout above), plus three 20-byte ids, plus 4 bytes of
	 * port, NAT and padding, gives 72 bytes.
	 */
	static int Len()
	{
		int len  = msghead.Len() + 20 + 20 + 20 + 2 + 1 + 1;
		return len;
	}
	
	public byte[] ToByteArr()
	{
	// ByteBuffer writes big-endian by default. The put order must follow the struct field order
	// above.
	ByteBuffer bt = ByteBuffer.allocate((short)Len());
	bt.putShort(head.len);
	bt.putShort(head.command);
	bt.putInt(head.sequence);
	bt.put(sourceid);
	bt.put(targetid);
	bt.put(hash);
	bt.putShort(src_port);
	bt.put(src_nat);
	bt.put(padding);
	return bt.array();
	}
}
