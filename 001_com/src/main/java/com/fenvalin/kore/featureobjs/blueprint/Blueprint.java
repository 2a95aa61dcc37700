/*
 * Holds one placeable structure definition read from a configuration section, and pastes its
 * schematic into the world through the WorldEdit hook. fromConfig checks the required keys,
 * resolves the schematic path under the plugin data folder, collects decals and fills defaults for
 * optional keys. paste then uses the stored path with a transform supplied by the caller.
 */
package com.fenvalin.kore.featureobjs.blueprint;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.featureobjs.blueprint.decal.BlueprintDecal;
import com.fenvalin.kore.featureobjs.blueprint.decal.BlueprintDecalType;
import com.fenvalin.kore.object.AffineTransform;
import com.fenvalin.kore.util.XMaterial;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;

@Data
@AllArgsConstructor
public class Blueprint implements Comparable<Blueprint> {
    private String id;
    private int placeTime;
    private XMaterial placedType;
    private String displayName;
    private List<String> blueprintDescription;
    private Path schematicPath;
    private boolean allowOverlap;
    private boolean onlyInBaseRegions;
    private List<BlueprintDecal> blueprintDecals;
    /**
     * Set to -1 when the config omits max-simultaneous.
     */
    private int maxSimultaneous;

    /**
     * Pastes this blueprint at the location using the affine transform provided.
     *
     * @param location the location
     * @param transform the transform
     */
    public void paste(Location location, AffineTransform transform) {
        // The transform is converted to WorldEdit's form on each paste.
        NMS.getTheNMS().getWorldEditHook()
                .pasteSchematic(location, schematicPath, false, transform.toWorldEdit());
    }

    /**
     * Gets a blueprint from the provided configuration section
     *
     * @param section the section to get from
     * @return the blueprint instance from the section
     */
    public static Blueprint fromConfig(ConfigurationSection section) {
        // Each check throws IllegalArgumentException with its message before any value is read, so
        // a missing required key fails before parsing starts.
        Preconditions.checkArgument(section.contains("place-time"), "`place-time` must be defined!");
        Preconditions.checkArgument(section.contains("placed-type"), "`placed-type` must be defined!");
        Preconditions.checkArgument(section.contains("display-name"), "`display-name` must be defined!");
        Preconditions.checkArgument(section.contains("description"), "`description` must be defined!");
        Preconditions.checkArgument(section.contains("schematic-path"), "`schematic-path` must be defined!");

        int placeTime = section.getInt("place-time");
        // A name that matches no material throws an IllegalArgumentException with no message.
        XMaterial material = XMaterial.matchXMaterial(section.getString("placed-type")).orElseThrow(IllegalArgumentException::new);
        String displayName = section.getString("display-name");
        List<String> description = section.getStringList("description");


        // For example, schematic-path "walls/gate.schem" becomes
        // dataFolder/blueprint/walls/gate.schem.
        Path schematicPath = FactionsKore.get().getDataFolder().toPath().resolve("blueprint").resolve(section.getString("schematic-path"));

        List<BlueprintDecal> decals = new ArrayList<>();
        if (section.contains("decals")) {
            // Each child key under decals names one decal section; the key itself is discarded and
            // only the parsed decal is kept.
            for (String str : section.getConfigurationSection("decals").getKeys(false)) {
                ConfigurationSection sec = section.getConfigurationSection("decals." + str);
                decals.add(BlueprintDecalType.fromConfigSection(sec));
            }
        }

        // The id is the section's own name; allow-overlap and only-in-base-region default to false
        // when absent.
        return new Blueprint(section.getName(), placeTime, material, displayName, description, schematicPath,
                section.getBoolean("allow-overlap", false), section.getBoolean("only-in-base-region", false),
                decals, section.getInt("max-simultaneous", -1));
    }

    @Override
    public int compareTo(@NotNull Blueprint o) {
        // Orders blueprints by a case-sensitive lexicographic comparison of their ids.
        return id.compareTo(o.getId());
    }
}
