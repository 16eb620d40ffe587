// Stand-in for Forge's Event (not the real Forge): the base class of everything posted on a bus.
package net.minecraftforge.eventbus.api;

public class Event {
}
