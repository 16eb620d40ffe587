// Stand-in for Forge's IEventBus (not the real Forge): the type of MinecraftForge.EVENT_BUS.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    void register(Object target);

    void unregister(Object target);

    boolean post(Event event);
}
