// Stand-in for Minecraft's EntityTickList (not the real Minecraft): the entities a level ticks.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;

public class EntityTickList {
    private final List<Entity> entities = new ArrayList<>();

    public void add(Entity entity) {
        entities.add(entity);
    }

    public void forEach(Consumer<Entity> action) {
        entities.forEach(action);
    }
}
