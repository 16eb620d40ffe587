// Stand-in for Forge's EventBus (not the real Forge). register turns each @SubscribeEvent method of
// an object into an ASMEventHandler; post hands the event to each handler whose parameter accepts it.
package net.minecraftforge.eventbus;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.IEventListener;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final List<ASMEventHandler> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                listeners.add(new ASMEventHandler(target, method));
            }
        }
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(handler -> handler.target == target);
    }

    @Override
    public boolean post(Event event) {
        for (ASMEventHandler handler : listeners) {
            if (handler.accepts(event)) {
                IEventListener listener = handler;
                listener.invoke(event);
            }
        }
        return false;
    }
}
