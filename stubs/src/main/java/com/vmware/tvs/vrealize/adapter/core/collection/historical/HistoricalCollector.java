// Stand-in for the vROps adapter SDK's historical collector: a type only, nothing calls it here.
package com.vmware.tvs.vrealize.adapter.core.collection.historical;

public interface HistoricalCollector {
}
