// Stand-in for the vROps adapter SDK's Suite API object client interface.
package com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi;

public interface IDtoClient {
}
