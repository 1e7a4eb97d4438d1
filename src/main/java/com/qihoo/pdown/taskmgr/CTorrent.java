/*
 * Parses a bencoded single-file torrent held in memory and exposes its length, piece size, piece
 * count and per-piece hashes. LoadTorrent runs a recursive descent through __parse_dictionary and
 * __parse_list, which record recognised keys into the fields as they pass, then checks the
 * recorded values against each other before keeping a copy of the buffer. CheckTorrent and GetHash
 * read the piece hashes the parse collected, so they give meaningful results only after
 * LoadTorrent has returned true.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.QHLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Vector;

public class CTorrent {

	public CTorrent() {
		__initialize();
	}
	
	public void UnInit() {
		
	}
	
	/**
	 * Upper bound on the length of any string value inside a dictionary; a longer declared length
	 * makes the parse fail.
	 */
	public static volatile int TORRENT_MAX_SIZE = 800 * 1024;
	public static volatile int PIECE_MAX_SIZE = 512 * 1024;
	public static volatile int SHA1_HASH_SIZE = 20;
	public static volatile int SHA1HashSize = 20;
	
	public boolean LoadTorrent(String file) {
		return false;
	}
	
	/**
	 * Only the first len bytes must start with 'd' and end with 'e', and len must fit in buf.
	 * After the parse fills the fields, the result must describe exactly one file whose piece size
	 * equals Base.CalcPieceSize(length) and whose piece count is the rounded-up quotient. For
	 * example, a length of 1,000,000 with a piece length of 262144 needs (1000000 + 262143) /
	 * 262144 = 4 pieces.
	 */
	public boolean LoadTorrent(byte[] buf, int len) {
		if (buf == null || len <= 0 || len > buf.length || buf[0] != 'd' || buf[len - 1] != 'e')
			return false;

		/*parse the top-level dictionary*/
		if (__parse_dictionary(buf) == null)
			return false;

		/*file num must be 1*/
		if (_m_filenum != 1)
			return false;

		/*file length must not be zero*/
		if (_m_filelength == 0)
			return false;

		/*piece number must not be zero*/
		if (_m_piecenum == 0)
			return false;

		/*piece length must not be zero*/
		if (_m_piecelength == 0)
			return false;

		/*piece size must match Base.CalcPieceSize*/
		if (_m_piecelength != Base.CalcPieceSize(_m_filelength))
			return false;

		/*piece number must be (length + piecesize - 1)/piecesize*/
		if (_m_piecenum != (_m_filelength + _m_piecelength - 1) / _m_piecelength)
			return false;
		
		if (_m_bchecksum) {
			
		}

		// The buffer is copied only after every check has passed.
		_m_torrentbuf = new byte[len];
		System.arraycopy(buf, 0, _m_torrentbuf, 0, len);
		
		return true;
	}

	/**
	 * Concatenates the piece hashes in piece order, takes their SHA-1 digest and compares it byte
	 * for byte with buf. With three pieces, 60 bytes are hashed into one 20-byte digest. If the
	 * digest algorithm cannot be found, sha1key stays null and the comparison decides the result.
	 */
	public boolean CheckTorrent(byte[] buf) {
		byte[] mbuf = new byte[_m_piecenum * SHA1HashSize];
		for (int i = 0; i < _m_piecenum; i++) {
			
			System.arraycopy(_m_vct_piece.get(i).hash, 0, mbuf, i * SHA1HashSize, SHA1HashSize);
		}

		byte[] sha1key = null;
		try {
			MessageDigest mgDest = MessageDigest.getInstance("SHA");
			mgDest.update(mbuf);
			sha1key = mgDest.digest();
		} catch (NoSuchAlgorithmException e) {
			if (Base.openlog) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				QHLogger.severe("MessageDigest error:" + errors.toString());
			}
		}

		if (!Arrays.equals(sha1key, buf))
			return false;

		return true;
	}
	
	public long GetFileLength() {
		return _m_filelength;
	}
	
	public int GetPieceNum() {
		return _m_piecenum;
	}
	
	public int GetPieceLength() {
		return _m_piecelength;
	}
	
	/**
	 * Only an index at or above the number of parsed pieces yields null.
	 */
	public byte[] GetHash(int idx) {
		if (idx >= _m_vct_piece.size())
			return null;

		return _m_vct_piece.get(idx).hash;
	}
	
	private void __initialize() {
		_m_encoding = T_ENCODING_GBK;
		_m_filenum = 0;
		_m_filelength = 0;
		_m_piecenum = 0;
		_m_piecelength = 0;
		_m_filename = "";
		_m_bchecksum = false;
		_m_nchecksum = 0;
		_m_torrentlen = 0;
		_m_torrentbuf = null;
	}
	/**
	 * Reads the leading ASCII digits and stops at the first byte that is not a digit. Callers pass
	 * a 10-byte window whose unused bytes are zero, and a zero byte also stops the scan. For
	 * example, a window holding "12:ab" gives 12.
	 */
	private int byteToInt(byte[] buf) {
		int value = 0;
		byte[] rbuf = new byte[buf.length];
		int i = 0;
		int j;
		for (j = 0; i < buf.length; i++) {
			if (buf[i] < 48 || buf[i] > 57)
				break;

			rbuf[j] = (byte) (buf[i] - 48);
			j++;
		}

		for (i = 0; i < j; i++) {
			value = value * 10 + rbuf[i];
		}
		return value;
	}
	
	/**
	 * Accumulates decimal digits from offset until the first non-digit. For "i1048576e" read from
	 * just after the 'i', this gives 1048576; a leading '-' stops the scan at once, giving 0.
	 */
	private long byteToLong(byte[] buf, int offset) {
		long value = 0;
		for (int i = offset; i < buf.length && buf[i] >= 48 && buf[i] <= 57; i++) {
			value = value * 10 + (buf[i] - 48);
		}
		return value;
	}

	/**
	 * Each byte becomes one char by a plain cast, so ASCII text such as the key "name" comes out
	 * unchanged for the equals checks below.
	 */
	private String byte2String(byte[] buf, int offset, int len) {
		StringBuffer tmpStr = new StringBuffer();
		for (int i = 0; i < len; i++) {
			tmpStr.append((char) buf[i + offset]);
		}
		return tmpStr.toString();
	}
	/**
	 * Walks one dictionary starting at its 'd' and stores recognised keys into the fields as it
	 * goes. On success it returns the tail of the input that begins at this dictionary's closing
	 * 'e', so a caller resumes at index 1 of that tail. It returns null on any structural error.
	 * Nested dictionaries and lists are handled by recursing on a copy of the remaining bytes and
	 * then switching tmpbuf to the tail that the call returned.
	 */
	private byte[] __parse_dictionary(byte[] buf) {
		int offset = 0;
		byte[] tmpbuf = new byte[buf.length];
		System.arraycopy(buf, 0, tmpbuf, 0, buf.length);
		if (tmpbuf.length == 0 || tmpbuf[offset] != 'd')
			return null;

		offset++;
		while (true) {
			if (offset < 0 || offset >= tmpbuf.length)
				return null;

			/*final element. return the buf after this dictionary*/
			if (tmpbuf[offset] == 'e') {
				byte[] nbuf = new byte[tmpbuf.length - offset];
				System.arraycopy(tmpbuf, offset, nbuf, 0, nbuf.length);
				return nbuf;
			}

			/*a key can't be a dictionary*/
			if (tmpbuf[offset] == 'd')
				return null;

			/*a key can't be a list*/
			if (tmpbuf[offset] == 'l')
				return null;

			/*a key can't be an integer*/
			if (tmpbuf[offset] == 'i')
				return null;

			/*get the key*/
			String key = new String();
			String value = new String();
			byte[] length = new byte[10];
			// The key's length prefix is read from a window of at most 10 bytes that starts at its
			// first digit.
			System.arraycopy(tmpbuf, offset, length, 0, Math.min(10, tmpbuf.length - offset));
			while (offset < tmpbuf.length && tmpbuf[offset] != ':' && tmpbuf[offset] != 'e')
				offset++;

			/*this torrent file seems has errors*/
			if (offset >= tmpbuf.length || tmpbuf[offset] == 'e')
				return null;

			int keyl = byteToInt(length);
			if (keyl < 0 || keyl > 2048)
				return null;
	
			++offset;
			// The key must leave at least one byte after it for the value, so tmpbuf[offset] below
			// stays in range. For example, with "4:name" the scan stops at ':', offset moves to
			// 'n', and the key is "name".
			if (keyl >= tmpbuf.length - offset)
				return null;

			key = byte2String(tmpbuf, offset, keyl);
			offset += keyl;

			/*next element is dictionary: continue with the buf after it*/
			if (tmpbuf[offset] == 'd') {
				byte[] nbuf = new byte[tmpbuf.length - offset];
				System.arraycopy(tmpbuf, offset, nbuf, 0, tmpbuf.length - offset);
				nbuf = __parse_dictionary(nbuf);
				if (nbuf == null)
					return null;

				offset = 1;
				tmpbuf = nbuf;
				continue;
			}

			/*next element is list*/
			if (tmpbuf[offset] == 'l') {
				// A "files" or "path" list belongs to a multi-file layout, which is rejected
				// outright.
				if (key.equals("files"))
					return null;

				if (key.equals("path"))
					return null;

				byte[] nbuf = new byte[tmpbuf.length - offset];
				System.arraycopy(tmpbuf, offset, nbuf, 0, tmpbuf.length - offset);
				tmpbuf = __parse_list(nbuf);
				if (tmpbuf == null)
					return null;

				offset = 1;
				continue;
			}

			/*next element is int*/
			if (tmpbuf[offset] == 'i') {
				byte[] tmplen = new byte[10];
				offset++;
				if (offset >= tmpbuf.length)
					return null;

				System.arraycopy(tmpbuf, offset, tmplen, 0, Math.min(10, tmpbuf.length - offset));
				int ivalue = byteToInt(tmplen);
				// The same digits are read both as an int and as a long, so that "length" can hold
				// files larger than an int allows.
				long lvalue = byteToLong(tmpbuf, offset);
				while (offset < tmpbuf.length && tmpbuf[offset] != 'e')
					offset++;

				if (offset >= tmpbuf.length)
					return null;

				offset++;
				if (key.equals("piece length")) {
					_m_piecelength = ivalue;
				}

				if (key.equals("length")) {
					_m_filelength = lvalue;
					// Seeing a "length" integer is what marks the torrent as having one file;
					// LoadTorrent requires this.
					_m_filenum = 1;
				}
				if (key.equals("checksum")) {
					_m_bchecksum = true;
					_m_nchecksum = ivalue;
				}
				continue;
			}

			/*next element is value*/
			byte[] vlen = new byte[10];
			System.arraycopy(tmpbuf, offset, vlen, 0, Math.min(10, tmpbuf.length - offset));
			int valuel = byteToInt(vlen);
			while (offset < tmpbuf.length && tmpbuf[offset] != ':' && tmpbuf[offset] != 'e')
				offset++;

			if (offset >= tmpbuf.length || tmpbuf[offset] == 'e')
				return null;
			if (valuel < 0 || valuel > TORRENT_MAX_SIZE)
				return null;

			++offset;
			if (valuel > tmpbuf.length - offset)
				return null;

			value = byte2String(tmpbuf, offset, valuel);
			offset += valuel;
			if (key.equals("pieces")) {
				// The string is cut into consecutive 20-byte hashes, one Piece each, appended in
				// order. A 60-byte value gives 3 pieces, while a 45-byte value fails the remainder
				// check.
				_m_piecenum = valuel / SHA1_HASH_SIZE;
				if (_m_piecenum == 0)
					return null;

				if (valuel % SHA1_HASH_SIZE != 0)
					return null;

				byte[] tmphash = new byte[valuel];
				System.arraycopy(tmpbuf, offset - valuel, tmphash, 0, valuel);
				int hoffset = 0;
				for (int i = 0; i < valuel / SHA1_HASH_SIZE; i++) {
					Piece tmppiece = new Piece();
					System.arraycopy(tmphash, hoffset, tmppiece.hash, 0, SHA1_HASH_SIZE);
					hoffset += SHA1_HASH_SIZE;
					_m_vct_piece.add(tmppiece);
				}
			}

			if (key.equals("name"))
				_m_filename = value;

			// Any encoding other than "GBK" or "UTF-8" is recorded as T_ENCODING_BUTT.
			if (key.equals("encoding")) {
				if (value.equals("GBK")) {
					_m_encoding = T_ENCODING_GBK;
				} else if (value.equals("UTF-8")) {
					_m_encoding = T_ENCODING_UTF8;
				} else {
					_m_encoding = T_ENCODING_BUTT;
				}
			}
		}
	}

	/**
	 * Skips over one list starting at its 'l' without storing anything. It returns the array
	 * shifted in place so that index 0 holds the list's closing 'e', which lets the caller resume
	 * at index 1. The in-place shift alters the array passed in, so every caller hands it a fresh
	 * copy.
	 */
	private byte[] __parse_list(byte[] buf) {
		int offset = 0;
		if (buf[offset] != 'l')
			return null;

		byte[] tmpbuf = buf;
		offset++;
		while (offset >= 0 && offset < tmpbuf.length && tmpbuf[offset] != 'e') {
			/*go to list*/
			if (tmpbuf[offset] == 'l') {
				tmpbuf = __parse_list(Arrays.copyOfRange(tmpbuf, offset, tmpbuf.length));
				if (tmpbuf == null)
					return null;

				offset = 1;
				continue;
			}

			/*go to dictionary*/
			if (tmpbuf[offset] == 'd') {
				tmpbuf = __parse_dictionary(Arrays.copyOfRange(tmpbuf, offset, tmpbuf.length));
				if (tmpbuf == null)
					return null;

				offset = 1;
				continue;
			}

			/*go to int*/
			if (tmpbuf[offset] == 'i') {
				// An integer element is skipped by scanning to its 'e' and stepping past it.
				while (offset < tmpbuf.length && tmpbuf[offset] != 'e') {
					offset++;
				}
				offset++;
				continue;
			}
			/*a string*/
			int start = offset;
			while (offset < tmpbuf.length && tmpbuf[offset] != ':' && tmpbuf[offset] != 'e') {
				offset++;
			}

			if (offset >= tmpbuf.length || tmpbuf[offset] == 'e')
				return null;

			int slen;
			try {
				// The digits before ':' give the string length, and offset then moves past the ':'
				// and the string's bytes. For example, "4:spam" advances five bytes beyond the
				// colon position.
				slen = Integer.parseInt(new String(tmpbuf, start, offset - start, "UTF-8"));
			} catch (UnsupportedEncodingException | NumberFormatException e) {
				return null;
			}
			if (slen < 0)
				return null;
			offset += slen + 1;
		}
		/*a list without its closing 'e' is an error*/
		if (offset < 0 || offset >= tmpbuf.length)
			return null;
		System.arraycopy(tmpbuf, offset, tmpbuf, 0, tmpbuf.length - offset);

		return tmpbuf;
	}

	private boolean _m_bchecksum;
	private long _m_filelength;
	private int _m_filenum, _m_piecenum, _m_piecelength, _m_encoding, _m_nchecksum;
	private String _m_filename;
	private Vector<Piece> _m_vct_piece = new Vector<Piece>();
	private byte[] _m_torrentbuf;
	private int _m_torrentlen;

	private int T_ENCODING_GBK = 0;
	private int T_ENCODING_UTF8 = 1;
	private int T_ENCODING_BUTT = 2;
}
