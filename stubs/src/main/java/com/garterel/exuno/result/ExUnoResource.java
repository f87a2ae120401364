// Stand-in for ExUno (the maker's data-collection library): a collected resource a collector builds.
package com.garterel.exuno.result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A resource with its own lists of metrics and events. Getters return read-only snapshots.
 */
public class ExUnoResource implements IResource {

    private final String type;
    private final String typeLabel;
    private final String name;
    private final List<IMetric> metrics = new ArrayList<>();
    private final List<IResourceEvent> events = new ArrayList<>();

    public ExUnoResource(String type, String typeLabel, String name,
                         Collection<? extends IMetric> metrics,
                         Collection<? extends IResourceEvent> events) {
        this.type = type;
        this.typeLabel = typeLabel;
        this.name = name;
        this.metrics.addAll(metrics);
        this.events.addAll(events);
    }

    /** Copy with its own metric and event lists; the source is left unchanged. */
    public ExUnoResource(IResource resource) {
        this(resource.getType(), resource.getTypeLabel(), resource.getName(), resource.getMetrics(), resource.getEvents());
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getTypeLabel() {
        return typeLabel;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * {@code type::k1=v1;k2=v2} with the key metrics sorted by type, or {@code type::name}
     * when the resource has no key metric.
     */
    @Override
    public String getUniqueId() {
        List<IMetric> keys = getKeys();
        if (keys.isEmpty()) {
            return type + "::" + name;
        }
        return type + "::" + keys.stream()
                .map(key -> key.getType() + "=" + key.getStringValue())
                .sorted(Comparator.naturalOrder())
                .collect(Collectors.joining(";"));
    }

    @Override
    public List<IMetric> getMetrics() {
        return Collections.unmodifiableList(new ArrayList<>(metrics));
    }

    @Override
    public List<IMetric> getKeys() {
        return metrics.stream().filter(IMetric::isKey).collect(Collectors.toUnmodifiableList());
    }

    @Override
    public List<IMetric> getNonKeys() {
        return metrics.stream().filter(metric -> !metric.isKey()).collect(Collectors.toUnmodifiableList());
    }

    @Override
    public List<IResourceEvent> getEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    public void addMetric(IMetric metric) {
        metrics.add(metric);
    }

    public void addMetrics(Collection<? extends IMetric> metrics) {
        this.metrics.addAll(metrics);
    }

    /** Removes every metric of the given type. */
    public void removeMetric(String type) {
        metrics.removeIf(metric -> metric.getType().equals(type));
    }

    public boolean hasMetric(String type) {
        return metrics.stream().anyMatch(metric -> metric.getType().equals(type));
    }

    /** The text value of the first metric of the given type, or null. */
    public String getMetricStringValue(String type) {
        return metrics.stream()
                .filter(metric -> metric.getType().equals(type))
                .findFirst()
                .map(IMetric::getStringValue)
                .orElse(null);
    }

    public void addEvents(Collection<? extends IResourceEvent> events) {
        this.events.addAll(events);
    }

    /** Removes the events equal to the given ones. */
    public void removeEvents(IResourceEvent... events) {
        this.events.removeAll(Arrays.asList(events));
    }

    @Override
    public String toString() {
        return "ExUnoResource(type=" + type + ", name=" + name + ", metrics=" + metrics + ", events=" + events + ")";
    }
}
