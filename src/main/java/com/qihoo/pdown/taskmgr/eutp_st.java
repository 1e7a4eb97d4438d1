package com.qihoo.pdown.taskmgr;

/** uTP packet type, the high nibble of type_version on the wire */
enum eutp_st {
    ST_DATA, ST_FIN, ST_STATE, ST_RESET, ST_SYN
}
