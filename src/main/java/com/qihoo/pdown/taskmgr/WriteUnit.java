/*
 * Pairs a byte buffer and length with the file offset it belongs at, keeping the array by
 * reference. compareTo sorts units by ascending offset.
 */
package com.qihoo.pdown.taskmgr;

class WriteUnit implements Comparable<WriteUnit>{
	
	public long offset = 0;
	public byte[] buffer = null;
	public int length = 0;
	
	public WriteUnit(long offset, byte[] buffer, int length)
	{
		this.offset = offset;
		this.buffer = buffer;
		this.length = length;
	}
	
	@Override   
    public int compareTo(WriteUnit obj) {   
        return Long.compare(offset, obj.offset);   
    }  
}
