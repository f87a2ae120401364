// Stand-in for the vSphere web-services SDK's InvalidLocaleFaultMsg: a login that asks for a locale the server does not offer.
package com.vmware.vim25;

/**
 * Has only a no-argument constructor and no getFaultInfo(), unlike vim25's fault.
 */
public class InvalidLocaleFaultMsg extends Exception {
}
