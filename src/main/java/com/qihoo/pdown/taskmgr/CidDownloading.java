package com.qihoo.pdown.taskmgr;

/** One range a connection is fetching; RequestTo is exclusive. */
class CidDownloading {
    long RequestFrom;
    long CurrentPos;
    long FromAlign;
    long RequestTo;
    long RequestTick;
    long ReceiveTick;
}
