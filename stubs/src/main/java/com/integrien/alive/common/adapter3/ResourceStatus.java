// Stand-in for the vROps adapter SDK's resource status passed to lifecycle calls (no content read).
package com.integrien.alive.common.adapter3;

public class ResourceStatus {
}
