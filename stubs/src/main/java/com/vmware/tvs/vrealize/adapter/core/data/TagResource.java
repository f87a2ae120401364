// Stand-in for the vROps adapter SDK's tag resource: a resource that groups other resources.
package com.vmware.tvs.vrealize.adapter.core.data;

import com.integrien.alive.common.adapter3.ResourceKey;

public class TagResource extends Resource {
    public TagResource(ResourceKey resourceKey) {
        super(resourceKey);
    }
}
