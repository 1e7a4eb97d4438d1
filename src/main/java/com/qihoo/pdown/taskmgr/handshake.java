/*
 * Holds a fixed 68-byte handshake record: a length byte, a 19-byte protocol name, 8 reserved
 * bytes, a 20-byte info hash and a 20-byte peer ID. InitData copies them from offsets 0, 1, 20, 28
 * and 48. It rejects shorter arrays and ignores any bytes past 68.
 */
package com.qihoo.pdown.taskmgr;

class handshake {
	
	byte   length;                  //* 1 	Protocol string length
	byte[] protocol = new byte[19];           //* 19    Protocol name
	byte[] reserved = new byte[8];            //* 8     Reserved bytes
	byte[] info_hash = new byte[20];                  //* 20    Info hash
	byte[] peer_id = new byte[20];                    //* 20    Peer ID

	public handshake() {
	}

	public static short len() {
		return 68;
	}

	public boolean InitData(byte[] data) {
		if (data.length < 68)
			return false;

		length = data[0];

		System.arraycopy(data, 1, protocol, 0, 19);
		System.arraycopy(data, 20, reserved, 0, 8);
		System.arraycopy(data, 28, info_hash, 0, 20);
		System.arraycopy(data, 48, peer_id, 0, 20);

		return true;
	}

}
