// Stand-in for the vROps adapter SDK's adapter base class together with the part of the vROps host
// that drives it: the host calls the on* entry points, which call the adapter contract below.
package com.vmware.tvs.vrealize.adapter.core;

import com.integrien.alive.common.adapter3.CheckCertificateParam;
import com.integrien.alive.common.adapter3.CheckCertificateResult;
import com.integrien.alive.common.adapter3.DiscoveryParam;
import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.ResourceStatus;
import com.integrien.alive.common.adapter3.TestParam;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.events.ExternalEvent;
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException;
import com.vmware.tvs.vrealize.adapter.core.collection.historical.HistoricalCollector;
import com.vmware.tvs.vrealize.adapter.core.collection.live.LiveCollector;
import com.vmware.tvs.vrealize.adapter.core.configuration.Constants;
import com.vmware.tvs.vrealize.adapter.core.data.Relationship;
import com.vmware.tvs.vrealize.adapter.core.data.RelationshipCollection;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.discovery.Discoverer;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPIClient;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPIInventoryClient;
import com.vmware.tvs.vrealize.adapter.core.test.TestException;
import com.vmware.tvs.vrealize.adapter.core.test.Tester;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An adapter instance as the host sees it. The host (e.g. a {@code main}) creates the adapter and
 * calls {@link #onConfigure}, {@link #onTest}, {@link #onDiscover}, {@link #onCollect} (once per
 * cycle), {@link #onCheckCertificate} and {@link #onDiscard}.
 *
 * <p>Collection keeps one live collector and one monitored {@link ResourceCollection} per instance
 * across cycles. After each cycle the host takes a copy of what was sent
 * ({@link #getLastCollectionResult()}), reports the resources and links to its Suite API inventory
 * ({@link #getSuiteAPIClient()}), and clears the per-cycle data (metrics, properties, events,
 * status) of the monitored resources, keeping the resources and their links. A failed cycle leaves
 * its exception in {@link #getLastCollectionException()}.
 */
public abstract class UnlicensedAdapter {
    private static final int DEFAULT_MAXIMUM_PER_COLLECTION = 500;

    private final AdapterLoggerFactory adapterLoggerFactory = new AdapterLoggerFactory();
    private final Logger logger;
    private final SuiteAPIClient suiteAPIClient = new SuiteAPIClient(new SuiteAPIInventoryClient());
    private final String workDirectoryPath;
    private final Map<String, X509Certificate> certificateMap = new HashMap<>();
    private final ResourceStatus resourceStatus = new ResourceStatus();
    private int maximumRelationshipsPerCollection = DEFAULT_MAXIMUM_PER_COLLECTION;
    private int maximumEventsPerCollection = DEFAULT_MAXIMUM_PER_COLLECTION;

    private LiveCollector liveCollector;
    private ResourceCollection monitoredResources = new ResourceCollection();
    private Set<Relationship> lastSentRelationships;
    private CollectionResult lastCollectionResult;
    private CollectionException lastCollectionException;

    /**
     * @param instanceName         name of the adapter instance, may be null
     * @param instanceIdInExecutor id of the instance in the host, may be null
     */
    protected UnlicensedAdapter(String instanceName, Integer instanceIdInExecutor) {
        this.logger = adapterLoggerFactory.getLogger(getClass());
        logger.debug("Adapter instance " + instanceName + " (" + instanceIdInExecutor + ") created");
        File work = new File(Constants.getAdapterHome(), "work");
        if (!work.isDirectory() && !work.mkdirs()) {
            logger.warn("Could not create the work directory " + work);
        }
        this.workDirectoryPath = work.getPath() + File.separator;
    }

    // ---- the adapter contract: what the host calls on an adapter ----

    public abstract void configure(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource);

    public abstract boolean getAutoDiscoveryEnabled(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource);

    public abstract Discoverer getDiscoverer(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource);

    /** May return null: no historical collection. */
    public abstract HistoricalCollector getHistoricalDataCollector(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource);

    public abstract LiveCollector getLiveDataCollector(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource);

    public abstract Tester getTester(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource);

    public abstract boolean needRediscovery(ResourceConfig adapterInstanceResource, Collection<ResourceConfig> resourceConfigs);

    public abstract String getAdapterDirectory();

    // ---- what the adapter gets from the host ----

    protected Logger getLogger() { return logger; }

    protected AdapterLoggerFactory getAdapterLoggerFactory() { return adapterLoggerFactory; }

    /** The host's Suite API; the host part registers resources of other adapter kinds through {@code getClient()}. */
    public SuiteAPIClient getSuiteAPIClient() { return suiteAPIClient; }

    /** The instance's work folder under the adapter home; ends with a separator. */
    protected String getWorkDirectoryPath() { return workDirectoryPath; }

    /** The certificates the platform already trusts, by alias; empty until the host puts some in. */
    public Map<String, X509Certificate> getCertificateMap() { return certificateMap; }

    public int getMaximumRelationshipsPerCollection() { return maximumRelationshipsPerCollection; }
    public void setMaximumRelationshipsPerCollection(int maximum) { this.maximumRelationshipsPerCollection = maximum; }

    public int getMaximumEventsPerCollection() { return maximumEventsPerCollection; }
    public void setMaximumEventsPerCollection(int maximum) { this.maximumEventsPerCollection = maximum; }

    public boolean isResourceRenameAllowed() { return false; }

    // ---- host entry points ----

    /** The host hands the adapter instance's configuration; the next cycle uses a new live collector. */
    public void onConfigure(ResourceConfig adapterInstanceResource) {
        configure(resourceStatus, adapterInstanceResource);
        liveCollector = null;
    }

    /** Runs the adapter's connection test; returns when it passes, throws its TestException when it fails. */
    public void onTest(TestParam testParam) throws TestException {
        getTester(resourceStatus, testParam.getAdapterConfig().getAdapterInstResource()).test(testParam);
    }

    /** Runs the adapter's discovery and returns what it found. */
    public ResourceCollection onDiscover(DiscoveryParam discoveryParam) {
        return getDiscoverer(resourceStatus, discoveryParam.getAdapterInstResource()).getResources(discoveryParam);
    }

    /** Default: nothing to import. */
    public CheckCertificateResult onCheckCertificate(CheckCertificateParam checkCertificateParam) {
        return new CheckCertificateResult(Map.of(), null);
    }

    /** Runs one collection cycle; afterwards read {@link #getLastCollectionResult()} or {@link #getLastCollectionException()}. */
    public void onCollect(ResourceConfig adapterInstanceResource, Collection<ResourceConfig> resourceConfigs) {
        collect(adapterInstanceResource);
    }

    /** The host discards the instance: its collector, monitored resources and last results are dropped. */
    public void onDiscard() {
        liveCollector = null;
        monitoredResources = new ResourceCollection();
        lastSentRelationships = null;
        lastCollectionResult = null;
        lastCollectionException = null;
    }

    /** What the last successful cycle sent; null before the first cycle and after a failed one. */
    public CollectionResult getLastCollectionResult() { return lastCollectionResult; }

    /** Why the last cycle failed; null when it succeeded. */
    public CollectionException getLastCollectionException() { return lastCollectionException; }

    /** Records a cycle that did not run. */
    void refuseCollection(CollectionException reason) {
        lastCollectionResult = null;
        lastCollectionException = reason;
    }

    private void collect(ResourceConfig adapterInstanceResource) {
        lastCollectionResult = null;
        lastCollectionException = null;
        try {
            if (liveCollector == null) {
                liveCollector = getLiveDataCollector(resourceStatus, adapterInstanceResource);
            }
            keep(liveCollector.getCurrentMetrics(adapterInstanceResource, monitoredResources));
            keep(liveCollector.getEvents(adapterInstanceResource, monitoredResources));
            keep(liveCollector.getRelationships(adapterInstanceResource, monitoredResources));
            lastCollectionResult = send();
            suiteAPIClient.getClient().report(monitoredResources);
        } catch (CollectionException e) {
            logger.error("Collection failed: " + e.getMessage(), e);
            lastCollectionException = e;
        } catch (RuntimeException e) {
            logger.error("Collection failed with an unexpected error: " + e, e);
            lastCollectionException = new CollectionException("Collection failed with an unexpected error: " + e, e);
        } finally {
            for (Resource resource : monitoredResources) {
                resource.resetCycleState();
            }
        }
    }

    /** A collector normally returns the monitored collection itself; anything else is merged into it. */
    private void keep(ResourceCollection returned) {
        if (returned != null && returned != monitoredResources) {
            monitoredResources.addAll(returned);
        }
    }

    /** Copies what this cycle sends, within the per-collection maximums. */
    private CollectionResult send() {
        List<Resource> sent = new ArrayList<>();
        int events = 0;
        int droppedEvents = 0;
        for (Resource resource : monitoredResources) {
            Resource copy = new Resource(resource.getResourceKey());
            copy.addAllData(resource.getAllData());
            List<ExternalEvent> resourceEvents = resource.getEvents();
            int room = Math.max(0, Math.min(resourceEvents.size(), maximumEventsPerCollection - events));
            copy.addAllEvents(resourceEvents.subList(0, room));
            events += room;
            droppedEvents += resourceEvents.size() - room;
            if (resource.getStatus() != null) {
                copy.setStatus(resource.getStatus(), resource.getStatusMessage());
            }
            if (resource.isNotExisting()) {
                copy.setNotExisting();
            }
            sent.add(copy);
        }
        if (droppedEvents > 0) {
            logger.warn(droppedEvents + " events were not sent: at most " + maximumEventsPerCollection + " events are sent per collection");
        }

        List<Relationship> relationships = new ArrayList<>(new RelationshipCollection().setRelationships(monitoredResources).getNewRelationships());
        Set<Relationship> current = new HashSet<>(relationships);
        if (!liveCollector.shouldForceUpdateRelationships() && current.equals(lastSentRelationships)) {
            relationships.clear();
        } else {
            lastSentRelationships = current;
            if (relationships.size() > maximumRelationshipsPerCollection) {
                logger.warn((relationships.size() - Math.max(0, maximumRelationshipsPerCollection)) + " relationships were not sent: at most "
                    + maximumRelationshipsPerCollection + " relationships are sent per collection");
                relationships = new ArrayList<>(relationships.subList(0, Math.max(0, maximumRelationshipsPerCollection)));
            }
        }
        return new CollectionResult(sent, relationships);
    }
}
