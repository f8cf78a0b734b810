// Stand-in for Minecraft's PackRepository: the packs its sources find and the selected ones.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class PackRepository {
    private final List<RepositorySource> sources;
    private Map<String, Pack> available = Map.of();
    private List<Pack> selected = List.of();

    public PackRepository(RepositorySource... sources) {
        this.sources = new ArrayList<>(List.of(sources));
    }

    public void addPackFinder(RepositorySource source) {
        sources.add(Objects.requireNonNull(source, "source"));
    }

    /**
     * Asks every source again; the first pack found under an ID wins, and the selection keeps the
     * packs that are still there.
     */
    public void reload() {
        List<String> selectedIds = getSelectedIds();
        Map<String, Pack> packs = new TreeMap<>();
        for (RepositorySource source : sources) {
            source.loadPacks(pack -> packs.putIfAbsent(pack.getId(), pack));
        }
        available = packs;
        setSelected(selectedIds);
    }

    public Collection<Pack> getAvailablePacks() {
        return available.values();
    }

    public Pack getPack(String id) {
        return available.get(id);
    }

    /**
     * Selects the known packs in the given order, lowest priority first; required packs that are
     * missing are added at their default position.
     */
    public void setSelected(Collection<String> ids) {
        List<Pack> packs = new ArrayList<>();
        ids.stream().distinct().map(available::get).filter(Objects::nonNull).forEach(packs::add);
        for (Pack pack : available.values()) {
            if (pack.isRequired() && !packs.contains(pack)) {
                packs.add(pack.getDefaultPosition() == Pack.Position.TOP ? packs.size() : 0, pack);
            }
        }
        selected = List.copyOf(packs);
    }

    public List<String> getSelectedIds() {
        return selected.stream().map(Pack::getId).toList();
    }
}
