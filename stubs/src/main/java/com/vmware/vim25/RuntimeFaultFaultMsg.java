// Stand-in for the vSphere web-services SDK's RuntimeFaultFaultMsg: a fault raised by the server while it runs a request.
package com.vmware.vim25;

/**
 * Has no getFaultInfo(), unlike vim25's fault.
 */
public class RuntimeFaultFaultMsg extends Exception {
    public RuntimeFaultFaultMsg(String message) {
        super(message);
    }
}
