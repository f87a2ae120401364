// Stand-in for the vSphere web-services SDK's InvalidPropertyFaultMsg: a request that names a property the managed object does not have.
package com.vmware.vim25;

/**
 * Has no getFaultInfo(), unlike vim25's fault.
 */
public class InvalidPropertyFaultMsg extends Exception {
    public InvalidPropertyFaultMsg(String message) {
        super(message);
    }
}
