// Stand-in for the kernel TUN device, a device part: on a phone VpnService.Builder.establish() has
// the system open one, but this host (the JVM under Robolectric) has neither the device nor the VPN
// system service. Registered as a Robolectric shadow of the builder (shadows= in
// robolectric.properties), it hands the app one end of a pipe in the device's place and records the
// address the builder was given. It is not a tunnel: no packets pass through it.
package com.britelor.stubs.vpn

import android.net.LinkAddress
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class TunnelDeviceStandIn {
    @RealObject
    private lateinit var builder: VpnService.Builder

    // The builder's String forms parse with Android's InetAddress.parseNumericAddress, which the
    // JVM lacks; they hand on to its InetAddress forms (the app passes numeric literals only).
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    // The system's package check (IPackageManager) is not on this host either: the app's
    // PackageManager answers it, throwing NameNotFoundException for a package that is not installed.
    @Implementation
    fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        @Suppress("UNCHECKED_CAST")
        val addresses = VpnService.Builder::class.java.getDeclaredField("mAddresses")
            .apply { isAccessible = true }.get(builder) as List<LinkAddress>
        val device = ParcelFileDescriptor.createPipe()[0]
        lastInterface = device to addresses.joinToString(",") { "${it.address.hostAddress}/${it.prefixLength}" }
        return device
    }

    companion object {
        @Volatile
        private var lastInterface: Pair<ParcelFileDescriptor, String>? = null

        /** The address ("10.77.0.2/32") of the last interface while the app holds it open, else null. */
        val address: String?
            get() = lastInterface?.takeIf { (device, _) -> device.fileDescriptor.valid() }?.second
    }
}
