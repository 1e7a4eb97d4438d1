/*
 * Parses an HTTP response header held in a char buffer into a status code, a list of name/value
 * fields and derived values such as content length, byte range, keep-alive, redirect location and
 * encodings. ParseHttpHeader finds the blank line that ends the header, reads the status line
 * through ParseHttpStatus and stores each later line through ParseHttpField. UpdateHttpValue then
 * derives the typed values from that list using GetFieldValue, and a Cookie field is passed on to
 * ParseCookie, which can overwrite the length and range again. SetRequestHost should be called
 * before parsing so that relative Location values become absolute, and the getters report whatever
 * the last parse left.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.Base64;
import com.qihoo.pdown.uitls.QHLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class CHttpHeader {
	/**
	 * Init and Release change no state and return false.
	 */
	public boolean Init()
	{
		return false;
	}
	public boolean Release()
	{
		return false;
	}
	public boolean IsCompleteHeader()
	{
		return this.m_bCompleteHeader;
	}
	/**
	 * Returns true without changing anything while no CRLFCRLF is present, so the caller can
	 * append data and retry. It returns false when the status line or any field line is malformed,
	 * and true after a full parse.
	 */
	public boolean ParseHttpHeader(char[] pData, int nDataLen)
	{
		boolean bResult = true;
		boolean bContainHeader = false;
		int stNewDataLen = 0;
		// look for the blank line that ends the header
		for (int i=0; i<nDataLen; ++i)
		{
			// Stops four chars short of the end so pData[i+3] stays in range; with nDataLen 10
			// only starts 0 to 6 are tested.
			if (i>nDataLen-4) break;
				if (pData[i]=='\r' && pData[i+1]=='\n' && pData[i+2]=='\r' && pData[i+3]=='\n')
				{
				bContainHeader = true;
				// Counts through the terminator, so the body starts here: for "HTTP/1.1 200
				// OK\r\n\r\n" the offset is 19.
				stNewDataLen = i+4;
					break;
				}
		}
		if (bContainHeader)
		{	
			// ResetValue also clears the request host, so it is saved and restored to keep
			// relative Location handling working.
			String strRequestHost = m_strRequestHost;
			ResetValue();
			m_strRequestHost = strRequestHost;
			// Built from the whole array; the split on the blank line further down drops anything
			// after the header.
			String strReqSource = new String(pData);
			String[] arrLines = strReqSource.split(_HTTP_STR_CRLF, 2);
			if (arrLines.length != 2)
			{
				return false;
			}
			bResult = ParseHttpStatus(arrLines[0]);
			if (!bResult)
			{
				return false;
			}
			arrLines = strReqSource.split(_HTTP_STR_EOF);
			if (arrLines.length > 0)
			{
				this.m_bCompleteHeader = true;
				this.m_nHeaderLength = stNewDataLen;
			}
			// Element 0 of the blank-line split holds the status line and the fields; the loop
			// starts at 1 to skip the status line, and any line without a colon ends the parse
			// with false, keeping the fields stored so far.
			arrLines = arrLines[0].split(_HTTP_STR_CRLF);
			int i = 1;
			for (i=1; i<arrLines.length; ++i)
			{
				if (ParseHttpField(arrLines[i]) == false)
				{
					bResult = false;
					return bResult;
				}
			}
			this.m_bCompleteHeader = true;
			this.m_nHeaderLength = stNewDataLen;
			UpdateHttpValue();
		}
		return bResult;
	}
	private boolean ParseHttpField(String strRequest)
	{
		boolean bResult = false;
		String strFieldName = null;
		String strFieldValue = null;
		String[] arrEachLine = strRequest.split(":", 2);
		if (arrEachLine.length == 2)
		{
			strFieldName = arrEachLine[0];
			strFieldValue = arrEachLine[1];
			bResult = true;
		}
		else 
		{
			return bResult;
		}
		Cpair aPair = new Cpair();
		aPair .Key = strFieldName.trim();
		aPair.Value = strFieldValue.trim();
		m_vecHeaderField.addElement(aPair);
		return bResult;
	}
	private boolean ParseHttpStatus(String strTemp)
	{
		boolean bResult = false;
		// Needs at least eight chars that start with "HTTP/" in any case.
		if (strTemp.length() >= "HTTP/1.1".length() && strTemp.toUpperCase().startsWith("HTTP/"))
		{

			int nPos = strTemp.indexOf(_HTTP_CHAR_SPACE);
			if (nPos != -1)
			{
				// Scans from the first space. Leading non-digits are skipped, commas are ignored,
				// and the first other char after a digit stops the scan. For example, "HTTP/1.1
				// 206 Partial Content" yields 206.
				String strTempStatus = strTemp.substring(nPos);
				StringBuffer sb = new StringBuffer() ;
				char[] arrTempStatus = strTempStatus.toCharArray();
				char cCurChar = _HTTP_CHAR_SPACE;
				int i = 0;
				// collect the digits of the status code, commas are skipped
				for (i=0;i<arrTempStatus.length;++i)
				{
					cCurChar = arrTempStatus[i];
					if (cCurChar>='0' && cCurChar<='9')
					{
						sb.append(cCurChar);
						continue;
					}
					else
					{
						if (cCurChar!=',' && sb.length()!=0)
							break;
					}
				}
				// With no digits parseInt throws on the empty text, and the status stays 0 from
				// ResetValue, so the method returns false.
				try
				{
					this.m_nStatusCode = Integer.parseInt(sb.toString());
				}
				catch (Exception e) 
				{
					if (Base.openlog)
					{
						StringWriter w = new StringWriter();
	                     e.printStackTrace(new PrintWriter(w));
	                     QHLogger.severe("CHttpHeader ParseHttpStatus error:"+w.toString());
					}
				}
				if (this.m_nStatusCode>0)
					bResult = true;
			}
		}
		return bResult;
	}
	/**
	 * Clears every parsed value, the field list and the request host.
	 */
	public void ResetValue()
	{
		this.m_bCompleteHeader = false;
		this.m_nHeaderLength = 0;
		this.m_nStatusCode = 0;
		this.m_bHaveContentLength = false;
		this.m_bHaveContentRange = false;
		this.m_bKeepAlive = false;
		this.m_uContentLength = 0;
		this.m_uRangeFrom = 0;
		this.m_uRangeTo = 0;
		this.m_strLastModified = "";
		this.m_strContentType = "";
		this.m_strServer = "";
		this.m_strLocation = "";
		this.m_strConnection = "";
		this.m_vecHeaderField.clear();
		this.m_strTransferCoding = "";
		this.m_strContentEncoding = "";
		this.m_strCookie = "";
		this.m_strKeyString = "";
		this.m_strRequestHost = "";
		return;
	}
	/**
	 * Reads fields in a fixed order, and later steps override earlier ones: a Content-Range total
	 * replaces Content-Length, and cookie data can replace both. Only the first field of each name
	 * is used, and the method always returns true.
	 */
	private boolean UpdateHttpValue()
	{	
		boolean bHaveValue = false;
		String[] strTemp = new String[1];
		bHaveValue = GetFieldValue(_HTTP_FIELD_CONTENT_LENGTH, strTemp);
		if (bHaveValue)
		{
			this.m_uContentLength = Long.parseLong(strTemp[0]);
			this.m_bHaveContentLength = true;
		}
		else
		{
			this.m_uContentLength = 0;
			this.m_bHaveContentLength = false;
		}
		// When Connection is absent, m_bKeepAlive keeps the false set by ResetValue.
		bHaveValue = GetFieldValue(_HTTP_FIELD_CONNECTION, strTemp);
		if (bHaveValue)
		{
			this.m_strConnection = strTemp[0];
			if (strTemp[0].equalsIgnoreCase(_HTTP_FIELD_KEEPALIVE))
			{
				this.m_bKeepAlive = true;
			}
			else 
			{
				this.m_bKeepAlive = false;
			}
		}
		bHaveValue = GetFieldValue(_HTTP_FIELD_CONTENT_RANGE, strTemp);
		if (bHaveValue)
		{
			String strTotal = null;
			String strFrom = null;
			String strTo = null;
			// For "bytes 0-499/1234": the slash is at 11, so the total is "1234"; the space is at
			// 5 and the minus at 7, giving from " 0" and to "499", which leads to range 0 to 499
			// and length 1234.
			int nPos = strTemp[0].lastIndexOf(_HTTP_CHAR_SLASH);
			// With no usable slash, the end of the value becomes the right bound for the range
			// end.
			if (nPos == -1 || nPos >= strTemp[0].length()-1)
			{
				strTotal = null;
				nPos = strTemp[0].length()-0;
			}
			else 
				strTotal = strTemp[0].substring(nPos+1, strTemp[0].length()-0);
			int nSpacePos = strTemp[0].indexOf(_HTTP_CHAR_SPACE);
			int nRangeToMinusPos = strTemp[0].indexOf(_HTTP_CHAR_MINUS, nSpacePos);
			if (nRangeToMinusPos != -1)
			{
				strFrom = strTemp[0].substring(nSpacePos, nRangeToMinusPos);
				// Removes the unit name if it falls inside the from text.
				int nBytePos = strFrom.indexOf("bytes");
				if (nBytePos != -1)
					strFrom = strFrom.substring(nBytePos+"bytes".length());
				if (nRangeToMinusPos+1 < nPos)
					strTo = strTemp[0].substring(nRangeToMinusPos+1, nPos);
			}
			else 
				strFrom = null;
			// A "*" total only clears the flag; m_uContentLength keeps any Content-Length value
			// read above.
			if (strTotal != null && !strTotal.trim().equals("*"))
			{
				this.m_uContentLength = Long.parseLong(strTotal.trim());
				this.m_bHaveContentLength = true;
			}
			else 
				this.m_bHaveContentLength = false;
			if(strFrom!=null && strTo!=null)
			{
				this.m_uRangeFrom = Long.parseLong(strFrom.trim());
				this.m_uRangeTo = Long.parseLong(strTo.trim());
				this.m_bHaveContentRange = true;
			}
			else 
				this.m_bHaveContentRange = false;
		}
		
		bHaveValue = GetFieldValue(_HTTP_FIELD_LASTMODIFIED, strTemp);
		if (bHaveValue)
			this.m_strLastModified = strTemp[0];
		bHaveValue = GetFieldValue(_HTTP_FIELD_CONTENT_TYPE, strTemp);
		if (bHaveValue)
			this.m_strContentType = strTemp[0];
		bHaveValue = GetFieldValue(_HTTP_FIELD_LOCATION, strTemp);
		if (bHaveValue)
		{
			// Drops a fragment: "/a/b#top" becomes "/a/b".
			int nPos = strTemp[0].indexOf("#");
			if (nPos!=-1)
				this.m_strLocation = strTemp[0].substring(0, nPos);
			else
				this.m_strLocation = strTemp[0];
			String strLower = this.m_strLocation.toLowerCase();
			// relative redirect: build an absolute URL from the request host
			if (!strLower.startsWith("http:") && !strLower.startsWith("https:"))
			{
				if (!strLower.startsWith("/"))
				{
					this.m_strLocation = "/" + this.m_strLocation;
				}
				this.m_strLocation = "http://" + this.m_strRequestHost + this.m_strLocation;
			}
		}
		bHaveValue = GetFieldValue(_HTTP_FIELD_SERVER, strTemp);
		if (bHaveValue)
			this.m_strServer = strTemp[0];
		bHaveValue = GetFieldValue(_HTTP_FIELD_TRANSFER_ENCODING, strTemp);
		if (bHaveValue)
		{
			// Transfer and content encodings are lowercased so callers can compare them against
			// lowercase names.
			this.m_strTransferCoding = strTemp[0];
			this.m_strTransferCoding = this.m_strTransferCoding.toLowerCase();
		}
		bHaveValue = GetFieldValue(_HTTP_FIELD_CONTENT_ENCODING, strTemp);
		if (bHaveValue)
		{
			this.m_strContentEncoding = strTemp[0];
			this.m_strContentEncoding = this.m_strContentEncoding.toLowerCase();
		}
		
		bHaveValue = GetFieldValue(_HTTP_FIELD_COOKIE, strTemp);
		if (bHaveValue)
		{
			this.m_strCookie = strTemp[0];
			ParseCookie();
		}
		return true;
	}
	/**
	 * Both markers must be present and each value must end with ";", so a value at the very end of
	 * the cookie is not found. m_strKeyString is set before decoding and stays set even if later
	 * steps fail. The first value is Base64-decoded, and a "Content-Range: " line in the decoded
	 * text is parsed like the header field, without the "bytes" or "*" handling. The method
	 * returns true only when that line is found.
	 */
	boolean ParseCookie(){
		boolean bResult = false;
		int nTempBegin = 0;
		int nTempEnd = 0;
		String strNewCookie = this.m_strCookie;
		String strTemp = this.m_strCookie;
		String strKeyFlag = "OSQPXKZXC=";
		nTempBegin = strTemp.indexOf("PTDPCRIOP=");
		if (nTempBegin == -1)
			return bResult;
		strTemp = strTemp.substring(nTempBegin+"PTDPCRIOP=".length());
		nTempEnd = strTemp.indexOf(";");
		if (nTempEnd == -1)
			return bResult;
		strTemp = strTemp.substring(0, nTempEnd);

		nTempBegin = strNewCookie.indexOf(strKeyFlag);
		if (nTempBegin == -1)
			return bResult;
		strNewCookie = strNewCookie.substring(nTempBegin+strKeyFlag.length());
		nTempEnd = strNewCookie.indexOf(";");
		if (nTempEnd == -1)
			return bResult;
		this.m_strKeyString = strNewCookie.substring(0, nTempEnd);

		try
		{
			strNewCookie = new String(Base64.decode(strTemp));
		}
		catch (UnsupportedEncodingException e)
		{
			if (Base.openlog)
			{
				StringWriter w = new StringWriter();
                e.printStackTrace(new PrintWriter(w));
                QHLogger.severe("Base64.decode exception!"+w.toString());
			}
			strNewCookie = null;
		}
		if (strNewCookie == null)
			return false;
		strTemp = strNewCookie;

		// the decoded cookie carries a Content-Range header line
		int nLong = "Content-Range: ".length();
		nTempBegin = strTemp.indexOf("Content-Range: ");
		if (nTempBegin == -1)
			return bResult;
		strTemp = strTemp.substring(nTempBegin+nLong);
		String strTotal = null;
		String strFrom = null;
		String strTo = null;
		int nPos = strTemp.lastIndexOf(_HTTP_CHAR_SLASH);
		// Same bound rule as in UpdateHttpValue: without a usable slash, the range end reaches the
		// end of the text.
		if (nPos == -1 || nPos >= strTemp.length()-1)
		{
			strTotal = null;
			nPos = strTemp.length();
		}
		else
			strTotal = strTemp.substring(nPos+1);
		int nSpacePos = strTemp.indexOf(_HTTP_CHAR_SPACE);
		int nRangeToMinusPos = strTemp.indexOf(_HTTP_CHAR_MINUS, nSpacePos);
		if (nRangeToMinusPos != -1)
		{
			strFrom = strTemp.substring(nSpacePos, nRangeToMinusPos);
			if (nRangeToMinusPos+1 < nPos)
				strTo = strTemp.substring(nRangeToMinusPos+1, nPos);
		}
		else
			strFrom = null;
		if (strTotal != null)
		{
			this.m_uContentLength = Long.parseLong(strTotal.trim());
			this.m_bHaveContentLength = true;
		}
		else
			this.m_bHaveContentLength = false;
		if(strFrom!=null && strTo!=null)
		{
			this.m_uRangeFrom = Long.parseLong(strFrom.trim());
			this.m_uRangeTo = Long.parseLong(strTo.trim());
			this.m_bHaveContentRange = true;
		}
		else
			this.m_bHaveContentRange = false;
		bResult = true;
		return bResult;
	}
	/**
	 * Returns the first value whose name matches in any case, through slot 0 of the caller's
	 * array, and leaves the slot unchanged when none matches.
	 */
	private boolean GetFieldValue(String strFieldName, String[] strFieldValue)
	{
		boolean bResult = false;
		int nNumberField = this.m_vecHeaderField.size();
		int i = 0;
		Cpair aField = null;
		for (i=0; i<nNumberField; ++i)
		{
			aField =(Cpair)( m_vecHeaderField.elementAt(i));
			if (strFieldName.equalsIgnoreCase(aField.Key))
			{
				strFieldValue[0] = aField.Value;
				bResult = true;
				break;
			}
		}
		return bResult;
	}
	/**
	 * Joins all matching values with ";": two values "a=1" and "b=2" with a null slot give
	 * "a=1;b=2". A non-null slot on entry gets the first value appended directly.
	 */
	public boolean GetFieldValues(String strFieldName, String[] strFieldValue)
	{
		boolean bResult = false;
		int nNumberField = this.m_vecHeaderField.size();
		int i = 0;
		Cpair aField = null;
		for (i=0; i<nNumberField; ++i)
		{
			aField =(Cpair)( m_vecHeaderField.elementAt(i));
			if (strFieldName.equalsIgnoreCase(aField.Key))
			{
				if (bResult)
				{
					strFieldValue[0] += ";";
				}
				if (strFieldValue[0] == null)
				{
					strFieldValue[0] = aField.Value;
				}
				else
				{
					strFieldValue[0] += aField.Value;
				}
				bResult = true;
			}
		}
		return bResult;
	}
	/**
	 * Stored for building absolute Location URLs, and ParseHttpHeader keeps it across its reset.
	 */
	public void SetRequestHost(String strHost)
	{
		this.m_strRequestHost = strHost;
	}
	/**
	 * Name and whole value are both compared in any case, so "keep-alive, close" does not match
	 * "keep-alive".
	 */
	public boolean IsFieldValueExist(String strFieldName, String strFieldValue)
	{
		boolean bResult = false;
		int nNumberField = this.m_vecHeaderField.size();
		int i = 0;
		Cpair aField = null;
		for (i=0; i<nNumberField; ++i)
		{
			aField = (Cpair)(m_vecHeaderField.elementAt(i));
			if (strFieldName.equalsIgnoreCase(aField.Key) && strFieldValue.equalsIgnoreCase(aField.Value))
			{
				bResult = true;
				break;
			}
		}
		return bResult;
	}
	public boolean IsKeepAlive()
	{
		return this.m_bKeepAlive;
	}
	public boolean HaveContentLength()
	{
		return this.m_bHaveContentLength;
	}
	public long GetRangeFrom()
	{
		return this.m_uRangeFrom;
	}
	public long GetRangeTo()
	{
		return this.m_uRangeTo;
	}
	public long GetContentLength()
	{
		return this.m_uContentLength;
	}
	public String GetLastModifiedString()
	{
		return this.m_strLastModified;
	}
	public String GetContentTypeString()
	{
		return this.m_strContentType;
	}
	public String GetLocationString()
	{
		return this.m_strLocation;
	}
	public String GetTransferCodingString()
	{
		return this.m_strTransferCoding;
	}
	public String GetContentEncoding()
	{
		return this.m_strContentEncoding;
	}
	public int GetHeaderLength()
	{
		return this.m_nHeaderLength;
	}
	public int GetStatusCode()
	{
		return this.m_nStatusCode;
	}
	public boolean HaveContentRange()
	{
		return this.m_bHaveContentRange;
	}
	public String GetCookieString()
	{
		return this.m_strCookie;
	}
	public String GetKeyString()
	{
		return this.m_strKeyString;
	}
	
	private static final String _HTTP_STR_EOF = "\r\n\r\n";
	private static final String _HTTP_STR_CRLF = "\r\n";
	private static final char _HTTP_CHAR_SPACE = ' ';
	private static final char _HTTP_CHAR_SLASH = '/';
	private static final char _HTTP_CHAR_MINUS = '-';
	private static final String _HTTP_FIELD_CONNECTION = "Connection";
	
	private static final String _HTTP_FIELD_KEEPALIVE = "Keep-Alive";
	
	private static final String _HTTP_FIELD_CONTENT_LENGTH = "Content-Length";
	private static final String _HTTP_FIELD_LASTMODIFIED = "Last-Modified";
	private static final String _HTTP_FIELD_CONTENT_TYPE = "Content-Type";
	
	private static final String _HTTP_FIELD_LOCATION = "Location";
	private static final String _HTTP_FIELD_TRANSFER_ENCODING = "Transfer-Encoding";
	private static final String _HTTP_FIELD_CONTENT_RANGE = "Content-Range";
	private static final String _HTTP_FIELD_SERVER = "Server";
	private static final String _HTTP_FIELD_CONTENT_ENCODING = "Content-Encoding";
	
	private static final String _HTTP_FIELD_COOKIE = "Cookie";
	
	/**
	 * Text that follows the second cookie marker, up to the next ";".
	 */
	private String m_strKeyString;
	private boolean m_bCompleteHeader;
	/**
	 * Offset just past the blank line, where the body begins.
	 */
	private int m_nHeaderLength;
	private int m_nStatusCode;
	
	private boolean m_bKeepAlive;
	private boolean m_bHaveContentLength;
	
	private long m_uContentLength;
	private long m_uRangeFrom;
	private long m_uRangeTo;
	
	private String m_strContentType;
	private String m_strConnection;
	private String m_strTransferCoding;
	private String m_strContentEncoding;
	
	private String m_strLastModified;
	private String m_strServer;
	private String m_strLocation;
	/**
	 * Fields in arrival order, with duplicate names kept.
	 */
	private Vector<Cpair> m_vecHeaderField;
	private String m_strCookie;
	private boolean m_bHaveContentRange;
	
	private String m_strRequestHost;
	
	/**
	 * Only the flag and the list are set here; the string fields stay null until a parse that
	 * finds a complete header runs ResetValue.
	 */
	public CHttpHeader()
	{

		m_bCompleteHeader = false;
		m_vecHeaderField = new Vector<Cpair>();
	}
}
