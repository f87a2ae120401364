// Stand-in for the vROps adapter SDK's external relationships: links the adapter's resources to
// resources of other adapter kinds found through the Suite API by matching values.
package com.vmware.tvs.vrealize.adapter.core.extensions.relationships;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.tvs.vrealize.adapter.core.data.NoMatchingMetricKeyFoundException;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPIClient;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPIInventoryClient;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A list of definitions, each built as {@code withLocal(local).apply(transform).childOfExternal(external, multiple)}
 * (or {@code parentOfExternal}). For every local resource, the value named by the local info is
 * read, turned into candidate values by the transform, and compared (ignoring case) with the value
 * named by the external info on the host's resources of the external adapter kind and kinds. Each
 * match (only the first unless {@code multiple}) becomes the local resource's parent or child.
 */
public class ExternalRelationshipCollection {
    private final List<PartialRelationshipDefinition> definitions = new ArrayList<>();

    public ExternalRelationshipCollection() {
    }

    /** Starts a definition for local resources described by this info. */
    public PartialRelationshipDefinition withLocal(RelationshipInfo local) {
        PartialRelationshipDefinition definition = new PartialRelationshipDefinition(local);
        definitions.add(definition);
        return definition;
    }

    /** Links the matching local resources held in the collection to the external resources on the host. */
    public void createRelationships(AdapterLoggerFactory loggerFactory, SuiteAPIClient suiteAPIClient, ResourceCollection resources) {
        Logger logger = loggerFactory.getLogger(ExternalRelationshipCollection.class);
        SuiteAPIInventoryClient client = suiteAPIClient == null ? null : suiteAPIClient.getClient();
        if (client == null) {
            logger.warn("No Suite API client: external relationships are not created");
            return;
        }
        for (PartialRelationshipDefinition definition : definitions) {
            if (definition.external == null) {
                logger.debug("Skipping an external relationship without a direction: " + definition.local);
                continue;
            }
            List<ResourceDto> candidates = client.getResources(definition.external.getAdapterKind(), definition.external.getResourceKinds());
            for (Resource local : localResources(definition.local, resources)) {
                String value = localValue(definition.local, local);
                if (value == null) {
                    continue;
                }
                List<String> wanted = definition.transform.apply(value);
                for (ResourceDto candidate : candidates) {
                    String externalValue = externalValue(definition.external, candidate);
                    if (externalValue == null || wanted.stream().noneMatch(externalValue::equalsIgnoreCase)) {
                        continue;
                    }
                    Resource external = new Resource(candidate);
                    if (definition.localIsChild) {
                        local.addParent(external);
                    } else {
                        local.addChild(external);
                    }
                    logger.debug("External relationship: " + local.getResourceKey() + (definition.localIsChild ? " child of " : " parent of ") + candidate.getResourceKey());
                    if (!definition.multiple) {
                        break;
                    }
                }
            }
        }
    }

    private static List<Resource> localResources(RelationshipInfo local, ResourceCollection resources) {
        List<Resource> found = new ArrayList<>();
        for (String kind : local.getResourceKinds()) {
            for (Resource resource : resources.getResourcesOfKind(kind)) {
                if (resource.getAdapterKind().equalsIgnoreCase(local.getAdapterKind())) {
                    found.add(resource);
                }
            }
        }
        return found;
    }

    private static String localValue(RelationshipInfo info, Resource resource) {
        switch (info.getKeyType()) {
            case RESOURCE_NAME:
                return resource.getResourceName();
            case IDENTIFIER:
                return resource.getIdentifierValue(info.getKey());
            default:
                try {
                    return resource.getLatestStringDataValue(MetricKey.parseMetricKey(info.getKey()));
                } catch (NoMatchingMetricKeyFoundException e) {
                    return null;
                }
        }
    }

    private static String externalValue(RelationshipInfo info, ResourceDto dto) {
        switch (info.getKeyType()) {
            case RESOURCE_NAME:
                return dto.getResourceKey().getName();
            case IDENTIFIER:
                return dto.getResourceKey().getIdentifierValue(info.getKey());
            default:
                return dto.getValues().get(info.getKey());
        }
    }

    /** One external relationship being defined: local side, value transform, direction, external side. */
    public static class PartialRelationshipDefinition {
        private final RelationshipInfo local;
        private Function<String, List<String>> transform = List::of;
        private RelationshipInfo external;
        private boolean localIsChild;
        private boolean multiple;

        PartialRelationshipDefinition(RelationshipInfo local) {
            this.local = local;
        }

        /** Turns the local value into the values to look for; the default keeps it as is. */
        public PartialRelationshipDefinition apply(Function<String, List<String>> transform) {
            this.transform = transform;
            return this;
        }

        /** Local resources become children of the matching external resources (all of them if {@code multiple}). */
        public PartialRelationshipDefinition childOfExternal(RelationshipInfo external, boolean multiple) {
            return direct(external, true, multiple);
        }

        /** Local resources become parents of the matching external resources (all of them if {@code multiple}). */
        public PartialRelationshipDefinition parentOfExternal(RelationshipInfo external, boolean multiple) {
            return direct(external, false, multiple);
        }

        private PartialRelationshipDefinition direct(RelationshipInfo external, boolean localIsChild, boolean multiple) {
            this.external = external;
            this.localIsChild = localIsChild;
            this.multiple = multiple;
            return this;
        }
    }
}
