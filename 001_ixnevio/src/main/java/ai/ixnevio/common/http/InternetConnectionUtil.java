/*
 * Probes connectivity and derives a machine identifier from network hardware addresses.
 * generateMacAddressForLocalHost sorts the interfaces by name, picks one using a rule that depends
 * on the OS, and formats its bytes as dash-separated hex. If no interface qualifies or anything
 * throws, it falls back to a hash of every interface's address concatenated. Sorting keeps the
 * pick and the hash input in the same order across calls on an unchanged machine.
 */
package ai.ixnevio.common.http;

import ai.ixnevio.common.HashContent;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

@Slf4j
@UtilityClass
public class InternetConnectionUtil {

    /**
     * Returns true only for a 2xx answer from a GET to a public site through the proxy-aware
     * client. Any exception, including a timeout or a proxy failure, yields false.
     */
    public static boolean internetAvailable(ProxySettings proxySettings) {
        Request request = new Request.Builder()
                .url("https://www.google.com")
                .get()
                .addHeader("Content-Type", "application/json")
                .build();
        // Try-with-resources closes the response so its connection is released.
        try (Response response = OkHttpClientManager.getInstance(proxySettings, 1000L).execute(request)) {
            return response.isSuccessful();
        } catch (Exception ex) {
            log.debug("Exception while checking internet connection check: ", ex);
            return false;
        }
    }

    /**
     * Example: bytes 0x00, 0x1A, 0x2B become "00-1A-2B-" and then "00-1A-2B". An empty hardware
     * address leaves the builder empty, substring(0, -1) throws, and the catch sends control to
     * the hash path.
     */
    public static String generateMacAddressForLocalHost() {
        try {
            OS os = getOS();
            List<NetworkInterface> networkInterfaces = getNetworkInterfacesAndSort();
            NetworkInterface macInterface = getNetworkInterface(os, networkInterfaces);
            if (macInterface != null) {
                StringBuilder macAddressBuilder = getMachineIdFromNetworkInterface(macInterface);
                // drop the trailing "-" separator
                return macAddressBuilder.substring(0, macAddressBuilder.length() - 1);
            }
        } catch (Exception e) {
            log.warn("Exception caught finding macAddress", e);
        }
        log.info("using macAddress hash");
        return getMacAddressHash();
    }

    /**
     * Every interface that has an address contributes its dash-terminated hex bytes in name order.
     * The hashed string therefore changes if any interface appears or disappears.
     */
    private static String getMacAddressHash(){
        try {
            List<NetworkInterface> networkInterfaces = getNetworkInterfacesAndSort();
            StringBuilder macBuilder = new StringBuilder();
            for (NetworkInterface networkInterface : networkInterfaces) {
                byte[] mac = networkInterface.getHardwareAddress();
                if(mac != null){
                    convertBytesToMachineIdString(mac, macBuilder);
                }
            }
            return HashContent.hash(macBuilder.toString()).getHash();
        }catch (Exception e){
            log.warn("Error finding macAddress for hash", e);
        }
        // Any failure hashes the empty string, so the result is the same fixed value for every
        // such failure.
        return HashContent.hash("").getHash();
    }

    @NotNull
    private static List<NetworkInterface> getNetworkInterfacesAndSort() throws SocketException {
        // Copying the enumeration into a list makes it sortable.
        List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        networkInterfaces.sort(Comparator.comparing(NetworkInterface::getName));
        return networkInterfaces;
    }

    // Prefers the OS's usual primary interface, otherwise the first one with a hardware address
    private static NetworkInterface getNetworkInterface(OS os, List<NetworkInterface> networkInterfaces) throws SocketException {
        NetworkInterface macInterface = null;
        for (NetworkInterface candidate : networkInterfaces) {
            // With an unknown OS every candidate is skipped, so only the fallback below can
            // choose.
            if (os == null) {
                continue;
            }
            // Mac keeps names containing "en0", Windows keeps names containing "eth", and Linux
            // drops names containing "docker". A SocketException from getHardwareAddress here
            // propagates to the caller's catch.
            switch (os) {
                case MAC:
                    if (!candidate.getName().toLowerCase().contains("en0")) {
                        continue;
                    }
                    break;
                case WINDOWS:
                    if (!candidate.getName().toLowerCase().contains("eth")) {
                        continue;
                    }
                    break;
                case LINUX:
                    if (candidate.getName().toLowerCase().contains("docker")) {
                        continue;
                    }
                    break;
            }
            if (candidate.getHardwareAddress() != null) {
                macInterface = candidate;
                break;
            }
        }
        // Fallback takes the first interface in name order that has an address. An interface whose
        // lookup throws counts as having none, and the method returns null if none has one.
        if (macInterface == null) {
            macInterface = networkInterfaces.stream().filter(networkInterface -> {
                try {
                    return networkInterface.getHardwareAddress() != null;
                } catch (SocketException e) {
                    return false;
                }
            }).findFirst().orElse(null);
        }
        return macInterface;
    }

    @NotNull
    private static StringBuilder getMachineIdFromNetworkInterface(NetworkInterface macInterface) throws SocketException {
        byte[] macAddressBytes = macInterface.getHardwareAddress();
        StringBuilder macAddressBuilder = new StringBuilder();
        convertBytesToMachineIdString(macAddressBytes, macAddressBuilder);
        return macAddressBuilder;
    }

    private static void convertBytesToMachineIdString(byte[] macAddressBytes, StringBuilder macAddressBuilder) {
        for (byte b : macAddressBytes) {
            // %02X applied to a byte prints it unsigned, so -1 becomes "FF" and 10 becomes "0A".
            macAddressBuilder.append(String.format("%02X", b));
            macAddressBuilder.append("-");
        }
    }

    public static OS getOS() {
        // "win" is tested first, so any name containing it maps to WINDOWS before the other checks
        // run. An unmatched name returns null.
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("win")) {
            return OS.WINDOWS;
        } else if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix")) {
            return OS.LINUX;
        } else if (osName.contains("mac")) {
            return OS.MAC;

        }
        log.warn("unknown os: {}", osName);
        return null;
    }

    public enum OS {
        WINDOWS, LINUX, MAC
    }

}
