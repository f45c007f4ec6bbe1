// Stand-in for the casting SDK (a TV-casting library that cannot be had here).
// DeviceService: a receiver's protocol service; only its pairing types are used. The stand-in
// receivers need no pairing.
package com.torsavia.cast.core.service;

public class DeviceService {
    public enum PairingType {
        NONE, FIRST_SCREEN, PIN_CODE, MIXED
    }
}
