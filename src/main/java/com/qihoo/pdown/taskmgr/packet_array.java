/*
 * Stores objects in a power-of-two ring that maps any int index to a slot by masking; ensure_size
 * doubles the ring when end passes its last slot.
 */
package com.qihoo.pdown.taskmgr;

class packet_array
	{
		packet_array()
		{
			elements = new Object[16];
		}
		Object[] elements = null;
		int mask = 0xf;
		
		Object get(int index)
		{
			
			assert(elements != null);
			return elements != null?elements[index & mask]:null;
		}
		
		void put(int index, Object v)
		{
			assert(elements != null);
			elements[index & mask] = v;
		}
		
		void grow(int begin, int end)
		{
			int size = mask + 1;
			// Doubling repeats until end fits, e.g. size 16 and end 40 gives 32 then 64.
			do
			{
				size *= 2;
			}
			while(end >= size);
			Object[] elements = new Object[size];
			int mask = size - 1;
			// copy every slot of the old array into the resized one
			for(int i=0;i<=this.mask;i++)
			{
				elements[(begin - end + i) & mask] = get(begin - end + i);
			}
			this.mask = mask;
			this.elements = elements;
		}
		
		void ensure_size(int begin, int end)
		{
			
			if(end > mask)
			{
				grow(begin, end);
			}
		}
		
		int size()
		{
			return mask + 1;
		}
	};
