// Stand-in for the vROps adapter core's vSphere client interface: a logged-in connection to a
// vCenter that pack authors' operations read managed objects through.
package com.vmware.tvs.vrealize.adapter.core.extensions.vsphere;

import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import java.util.List;

public interface IVSphereClient extends AutoCloseable {

    /**
     * The managed objects of the given type (e.g. {@code VirtualMachine}), each with the named
     * properties it holds, or with all its properties when no name is given. An unknown type gives
     * an empty list.
     *
     * @throws InvalidPropertyFaultMsg a named property is held by no object of that type
     * @throws RuntimeFaultFaultMsg    the client is closed (logged out)
     */
    List<ObjectContent> retrieveObjectContents(String type, String... propertyNames)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

    /** Logs out; never throws, and a second call does nothing. */
    @Override
    void close();
}
