// Stand-in for the vROps adapter SDK's Suite API object client: looks resources and their relatives
// up on the host.
package com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi;

import com.integrien.alive.common.adapter3.Logger;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DtoClient implements IDtoClient {
    private final Logger logger;
    private final SuiteAPIInventoryClient client;

    /** The client may be null; every lookup then finds nothing. */
    public DtoClient(AdapterLoggerFactory loggerFactory, SuiteAPIInventoryClient client) {
        this.logger = loggerFactory.getLogger(DtoClient.class);
        this.client = client;
    }

    /** The host's object for this resource, or null when the host does not know it. */
    public ResourceDto getDto(Resource resource) {
        if (client == null) {
            logger.debug("No Suite API client: cannot look up " + resource.getResourceKey());
            return null;
        }
        return client.getResource(resource.getResourceKey());
    }

    /** The parents and then the children of the resource on the host; empty for null. */
    public List<ResourceDto> getRelationships(ResourceDto resourceDto) {
        if (client == null || resourceDto == null) {
            return new ArrayList<>();
        }
        Set<ResourceDto> relatives = new LinkedHashSet<>(client.getParents(resourceDto));
        relatives.addAll(client.getChildren(resourceDto));
        return new ArrayList<>(relatives);
    }
}
