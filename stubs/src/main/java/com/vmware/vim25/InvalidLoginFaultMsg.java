// Stand-in for the vSphere web-services SDK's InvalidLoginFaultMsg: a login with a user name or password the server does not accept.
package com.vmware.vim25;

/**
 * Has no getFaultInfo(), unlike vim25's fault.
 */
public class InvalidLoginFaultMsg extends Exception {
    public InvalidLoginFaultMsg(String message) {
        super(message);
    }
}
