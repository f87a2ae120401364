// Stand-in for the vROps adapter SDK's connection tester.
package com.vmware.tvs.vrealize.adapter.core.test;

import com.integrien.alive.common.adapter3.TestParam;

public interface Tester {
    /** Returns normally when the connection works; throws with the reason otherwise. */
    void test(TestParam testParam) throws TestException;
}
