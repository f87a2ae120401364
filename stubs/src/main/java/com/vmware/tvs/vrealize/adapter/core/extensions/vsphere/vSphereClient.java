// Stand-in for the vROps adapter core's vSphere client: logs in to a vCenter stand-in on this
// machine whose inventory is a local file named by the system property "vsphere.inventory".
//
// The inventory uses java.util.Properties syntax:
//   user=administrator@vsphere.local
//   password=secret
//   # object.<type>.<reference value>.<property name>=<property value>
//   object.VirtualMachine.vm-12.name=web01
//   object.VirtualMachine.vm-12.summary.quickStats.overallCpuUsage=420
// Types and reference values contain no '.'; property names may. The file is read once, at login.
//
// Failures: a host that is not this machine (localhost, a loopback address, this machine's name or
// one of its addresses), an unknown host, or an unset/unreadable inventory give a
// ClientTransportException; a user or password that differs from the inventory's gives an
// InvalidLoginFaultMsg.
package com.vmware.tvs.vrealize.adapter.core.extensions.vsphere;

import com.integrien.alive.common.adapter3.Logger;
import com.sun.xml.internal.ws.client.ClientTransportException;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vrops.logging.AdapterLoggerFactory;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class vSphereClient implements IVSphereClient {
    /** System property naming the inventory file. */
    private static final String INVENTORY_PROPERTY = "vsphere.inventory";

    private static final String OBJECT_PREFIX = "object.";

    private final Logger logger;
    private final String host;
    /** type -> reference value -> property name -> value, all sorted by name. */
    private final Map<String, Map<String, Map<String, String>>> objects = new TreeMap<>();
    private boolean loggedIn;

    public vSphereClient(AdapterLoggerFactory adapterLoggerFactory, String host, String user, String password)
            throws InvalidLoginFaultMsg {
        this.logger = adapterLoggerFactory.getLogger(vSphereClient.class);
        this.host = host;
        // Only this machine is served, from the local inventory file, where the real client talks
        // to a vCenter over the vSphere web-services SDK.
        if (!isThisMachine(host)) {
            throw new ClientTransportException("No vCenter reachable at " + host + ": only this machine is served");
        }
        Properties inventory = readInventory();
        if (!user.equals(inventory.getProperty("user")) || !password.equals(inventory.getProperty("password"))) {
            throw new InvalidLoginFaultMsg("Cannot complete login due to an incorrect user name or password");
        }
        for (String key : inventory.stringPropertyNames()) {
            if (!key.startsWith(OBJECT_PREFIX)) {
                continue;
            }
            String[] parts = key.substring(OBJECT_PREFIX.length()).split("\\.", 3);
            if (parts.length < 3) {
                throw new ClientTransportException("Malformed inventory key " + key + ": expected object.<type>.<value>.<property>");
            }
            objects.computeIfAbsent(parts[0], t -> new TreeMap<>())
                    .computeIfAbsent(parts[1], v -> new TreeMap<>())
                    .put(parts[2], inventory.getProperty(key));
        }
        loggedIn = true;
        logger.info("Logged in to vCenter at " + host + " as " + user);
    }

    @Override
    public List<ObjectContent> retrieveObjectContents(String type, String... propertyNames)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        if (!loggedIn) {
            throw new RuntimeFaultFaultMsg("The client is logged out");
        }
        Map<String, Map<String, String>> ofType = objects.getOrDefault(type, Map.of());
        List<String> names = Arrays.asList(propertyNames);
        for (String name : names) {
            if (!ofType.isEmpty() && ofType.values().stream().noneMatch(p -> p.containsKey(name))) {
                throw new InvalidPropertyFaultMsg("Property " + name + " is not defined for type " + type);
            }
        }
        List<ObjectContent> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> object : ofType.entrySet()) {
            Map<String, String> properties = new LinkedHashMap<>();
            for (Map.Entry<String, String> property : object.getValue().entrySet()) {
                if (names.isEmpty() || names.contains(property.getKey())) {
                    properties.put(property.getKey(), property.getValue());
                }
            }
            result.add(new ObjectContent(type, object.getKey(), properties));
        }
        return result;
    }

    @Override
    public void close() {
        if (loggedIn) {
            loggedIn = false;
            logger.info("Logged out of vCenter at " + host);
        }
    }

    private static boolean isThisMachine(String host) {
        try {
            if (host.equalsIgnoreCase("localhost")) {
                return true;
            }
            try {
                if (host.equalsIgnoreCase(InetAddress.getLocalHost().getHostName())) {
                    return true;
                }
            } catch (UnknownHostException ignored) {
                // This machine's name does not resolve; its addresses are still checked below.
            }
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (IOException e) {
            throw new ClientTransportException("Unable to reach vCenter at " + host + ": " + e, e);
        }
    }

    private static Properties readInventory() {
        String location = System.getProperty(INVENTORY_PROPERTY);
        if (location == null || location.isBlank()) {
            throw new ClientTransportException("No vCenter inventory configured: system property " + INVENTORY_PROPERTY + " is not set");
        }
        Properties inventory = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(location), StandardCharsets.UTF_8)) {
            inventory.load(reader);
        } catch (IOException | IllegalArgumentException e) {
            throw new ClientTransportException("Unable to read the vCenter inventory " + location + ": " + e, e);
        }
        return inventory;
    }
}
