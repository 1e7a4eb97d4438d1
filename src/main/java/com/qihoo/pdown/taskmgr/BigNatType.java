package com.qihoo.pdown.taskmgr;

/** NAT type; the ordinal goes on the wire */
enum BigNatType {
    NatTypeUnknown, NatTypeOpen, NatTypeConeNat, NatTypeRestrictedNat, NatTypePortRestrictedNat, NatTypeSymNat, NatTypeSymFirewall, NatTypeBlocked
}
