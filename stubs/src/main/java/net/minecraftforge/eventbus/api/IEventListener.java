// Stand-in for Forge's IEventListener (not the real Forge): one handler as the bus calls it.
package net.minecraftforge.eventbus.api;

public interface IEventListener {
    void invoke(Event event);
}
