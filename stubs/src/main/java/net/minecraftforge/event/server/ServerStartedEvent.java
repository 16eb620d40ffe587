// Stand-in for Forge's ServerStartedEvent (not the real Forge): posted once the server runs.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerStartedEvent extends Event {
}
