// Stand-in for the SkycadeShop API (net.skycade.skycadeshop.shop.Shop): only the members FactionsKore calls.
package net.skycade.skycadeshop.shop;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class Shop {
    // What the shop trades, by key (".item:<MATERIAL>:<data>" for an item)
    private final Map<String, Shoppable> shoppables = new ConcurrentHashMap<>();

    public Optional<Shoppable> get(String key) {
        return Optional.ofNullable(shoppables.get(key));
    }
}
