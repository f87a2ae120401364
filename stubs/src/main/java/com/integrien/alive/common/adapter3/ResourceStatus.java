// Stand-in for the vROps adapter SDK's resource status handed to the adapter's lifecycle calls; it
// carries nothing the adapter reads.
package com.integrien.alive.common.adapter3;

public class ResourceStatus {
}
