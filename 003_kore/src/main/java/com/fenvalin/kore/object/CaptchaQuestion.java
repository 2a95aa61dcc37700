/*
 * Builds a click-the-item captcha: a 36-slot inventory titled with the answer's material name,
 * holding one answer item among random decoy materials that are neither blocks nor records. The
 * constructor fills the material pool and forms the inventory once. getFormedInventory exposes
 * that inventory, and performAnswer closes the player's view and checks the clicked type against
 * the answer.
 */
package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CaptchaQuestion {
    private Material correctMaterial;
    private Inventory formedInventory;
    /**
     * Candidate pool. Every pick is removed so no material shows twice, and one question uses 37
     * entries.
     */
    private List<Material> usableMaterials = new ArrayList<>();
    private final String guiName;

    public CaptchaQuestion() {
        this("&aClick the: {MATERIAL}");
    }

    public CaptchaQuestion(String guiName) {
        this.guiName = guiName;
        for (Material material : Material.values()) {
            // Blocks and music discs are skipped, so only other item materials can be picked.
            if(material.isBlock() || material.isRecord()) continue;

            usableMaterials.add(material);
        }

        this.formedInventory = formInventory();
    }

    public boolean performAnswer(Player player, Material clickedType) {
        // The inventory is closed on every answer, right or wrong.
        player.closeInventory();
        return clickedType.equals(correctMaterial);
    }

    public Material getCorrectAnswer() {
        return this.correctMaterial;
    }

    public Inventory getFormedInventory() {
        return formedInventory;
    }

    private Inventory formInventory() {
        Random random = new Random();

        // The answer leaves the pool first so no decoy can share its type.
        correctMaterial = usableMaterials.get(random.nextInt(usableMaterials.size()));
        usableMaterials.remove(correctMaterial);

        // The title puts the answer's enum name in place of {MATERIAL} before passing it through
        // FactionsKore.c.
        Inventory toReturn = Bukkit.createInventory(null, 36, FactionsKore.c(guiName.replace("{MATERIAL}", correctMaterial.name())));

        ItemStack correctAnswer = new ItemStack(correctMaterial);
        toReturn.setItem(random.nextInt(toReturn.getSize()), correctAnswer);

        // A decoy is drawn and removed for all 36 slots, including the answer's slot where it is
        // discarded. With the answer, the pool needs at least 37 entries or nextInt throws on a
        // size of zero.
        for (int i = 0; i < toReturn.getSize(); i++) {
            Material putIn = usableMaterials.get(random.nextInt(usableMaterials.size()));
            usableMaterials.remove(putIn);

            ItemStack placeIn = new ItemStack(putIn);

            // Only empty slots are filled, which keeps the answer in its random slot.
            if(toReturn.getItem(i) == null) {
                toReturn.setItem(i, placeIn);
            }
        }

        return toReturn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CaptchaQuestion that = (CaptchaQuestion) o;
        return correctMaterial == that.correctMaterial
                && Objects.equals(formedInventory, that.formedInventory)
                && Objects.equals(usableMaterials, that.usableMaterials);
    }

    @Override
    public int hashCode() {
        return Objects.hash(correctMaterial, formedInventory, usableMaterials);
    }
}
