/*
 * Describes a requested slice range. compareTo picks its order from the static nType, which every
 * instance shares. With 0, wider ranges sort first, so a range of 7 comes before one of 2. With 1,
 * fewer nNGet sorts first, then earlier nRequestTick. Any other value treats all ranges as equal.
 */
package com.qihoo.pdown.taskmgr;

class SliceRange implements Comparable<SliceRange> {
    public SliceRange() {
    }

    public int GetRange() {
        return Math.abs(nSliceTo - nSliceFrom);
    }

    public int nCID = 0;
    public boolean bIsP2P = false;
    public int nSliceFrom = 0;
    public int nSliceTo = 0;
    public long nRequestTick = 0;
    public long nLastWriteTick = 0;
    public int nNGet = 0;
    public static int nType = 0;

    @Override
    public int compareTo(SliceRange obj) {
        if (nType == 0) {
            return obj.GetRange() - GetRange();
        } else if (nType == 1) {
            if (nNGet != obj.nNGet) {
                return nNGet - obj.nNGet;
            }
            return (int) (nRequestTick - obj.nRequestTick);
        }
        return 0;
    }
}
