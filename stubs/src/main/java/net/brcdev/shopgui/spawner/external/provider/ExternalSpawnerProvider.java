// Stand-in for the ShopGUIPlus API (net.brcdev.shopgui.spawner.external.provider.ExternalSpawnerProvider): only what FactionsKore uses.
package net.brcdev.shopgui.spawner.external.provider;

/** A plugin that supplies ShopGUIPlus with spawner items. */
public interface ExternalSpawnerProvider {
}
