// Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder, which cannot run on the
// JVM. It records what the service asks for, and establish() returns a descriptor opened on a
// temporary file in place of the TUN interface.
package stubs.tun;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder that was used last; the static getters read it. */
    private static ShadowVpnServiceBuilder last;

    @RealObject
    private VpnService.Builder realBuilder;

    private String session;
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> allowedApplications = new ArrayList<>();
    private final List<String> disallowedApplications = new ArrayList<>();

    private VpnService.Builder used() {
        last = this;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return used();
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return used();
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return used();
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return used();
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return used();
    }

    /** Like the real one, refuses a package that is not installed. */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowedApplications.add(packageName);
        return used();
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApplications.add(packageName);
        return used();
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        used();
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    public static String getSession() {
        return last.session;
    }

    public static List<String> getDnsServers() {
        return last.dnsServers;
    }

    public static List<String> getAllowedApplications() {
        return last.allowedApplications;
    }

    public static List<String> getDisallowedApplications() {
        return last.disallowedApplications;
    }
}
