// Stand-in for the kernel TUN device, a device part: VpnService.Builder.establish() opens one on a
// phone, but can't on this host (the JVM under Robolectric has no TUN device and no VPN system
// service). It is not a tunnel: it only holds the "interface up" state with the profile's address,
// and no packets pass through it.
package com.britelor.stubs.vpn

object TunnelDeviceStandIn {
    /** The interface address ("10.77.0.2/32") while it is up, else null. */
    @Volatile
    var address: String? = null
        private set

    fun up(address: String) {
        this.address = address
    }

    fun down() {
        address = null
    }
}
