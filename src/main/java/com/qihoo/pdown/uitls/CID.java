/*
 * Allocates int ids of type 1 or 2, tracking used ids in a map where 0 and -1 are preset with type
 * 3, so allocation skips them, FreeCID ignores them and GetCIDNums counts them; other types get
 * -1.
 */
package com.qihoo.pdown.uitls;

import java.util.HashMap;
import java.util.Map;

public class CID
{
	 private static int RSV_CID     = 0 ;
	 private static int INVALID_CID = -1;
	 private static int MIN_CID     = 1 ;
	 
	 Map<Integer, Integer> idMap;
	 private int nId;
	
	 public CID()
	 {
		 idMap = new HashMap<Integer, Integer> ();
	 	 nId = MIN_CID;
	 	 
	 	 /* 0从不分配  3代表类型*/
	 	 idMap.put(RSV_CID, 3);
	 	 /* -1代表无效  3代表类型*/
	 	 idMap.put(INVALID_CID, 3);
	 }
	 
	 /* 分配CID  type(1 或 2)*/
	 public int AllocCID(int type)
	 {
		 if ((1 == type) || (2 == type))
		 {
			 // The scan starts at nId, so a freed id below it is not chosen by the next call.
			 while (null != idMap.get(nId))
			 {
				 ++nId;
			 }
			 idMap.put(nId, type);
			 return nId++;
		 }
		 return INVALID_CID;
	 }

	 /* 注销cid */
	 public void FreeCID(int cid)
	 {
		 if ((cid == RSV_CID) || (cid == INVALID_CID))
		 {
			return;
		 }
		 idMap.remove(cid);
	 }
	 
	 /* 根据cid获取type*/
	 public int GetCIDType(int cid)
	 {	 
		 return (null == idMap.get(cid)) ? INVALID_CID : idMap.get(cid);
	 }
	 
	 public int GetCIDNums()
	 {
		 return idMap.size();
	 }
}
