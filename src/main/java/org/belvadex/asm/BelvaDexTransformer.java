/*
 * Rewrites a fixed set of server and event-bus classes as they load, so that chosen methods call
 * static hooks on BelvaDexMod, and publishes each key's result as system properties. transform
 * filters by internal class name and hands matching classes to patchTarget. patchTarget parses the
 * class into an ASM tree and lets patch find each injection point and call note once per key. It
 * writes new bytes only when some key in that class was patched. note folds each class's outcome
 * into keyOk and keyReasons, which last across classes, so a key spanning two classes
 * (queuedTaskRun) ends true only if both were patched.
 */
package org.belvadex.asm;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Patches the server's classes, as they load, so that they call BelvaDexMod's hooks. For each key
 * whose targets lie in a patched class it sets org.belvadex.asm.&lt;key&gt; to "true" when every
 * injection of that key was made and "false" otherwise, and org.belvadex.asm.&lt;key&gt;.reason to
 * what it patched or did not find. A key whose injection point is missing is not patched at all.
 * It never sets the ".active" overrides, which stay the user's.
 */
public final class BelvaDexTransformer implements ClassFileTransformer, Opcodes {

    /**
     * Internal name that hook() uses as the owner of every injected INVOKESTATIC, so each hook
     * named below has to be a static method of this class with the given descriptor.
     */
    private static final String MOD = "org/belvadex/BelvaDexMod";
    /**
     * Descriptor for a hook that takes one reference and returns nothing, used for the queued-task
     * start hook, which receives the Runnable.
     */
    private static final String OBJECT_TO_VOID = "(Ljava/lang/Object;)V";

    /** Per key: every injection made so far, and the reasons, across the classes patched. */
    private final Map<String, Boolean> keyOk = new LinkedHashMap<>();
    /**
     * Reasons accumulate in call order: one entry per note and one per failed class. They are
     * joined with "; " into the .reason property and never removed, so a second load of a target
     * class appends more.
     */
    private final Map<String, List<String>> keyReasons = new LinkedHashMap<>();

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
            ProtectionDomain domain, byte[] bytes) {
        // Returning null tells the instrumentation API to keep the class bytes unchanged.
        if (className == null) {
            return null;
        }
        // Only these six internal names go on to be parsed and patched; every other class passes
        // through untouched.
        switch (className) {
            case "net/minecraft/server/MinecraftServer":
            case "net/minecraft/util/thread/BlockableEventLoop":
            case "net/minecraft/world/ticks/LevelTicks":
            case "net/minecraft/world/level/Level":
            case "net/minecraft/server/level/ServerLevel":
            case "net/minecraftforge/eventbus/EventBus":
                break;
            default:
                return null;
        }
        return patchTarget(loader, className, bytes);
    }

    /** Classes may load on several threads at once; the per-key outcome is shared. */
    private synchronized byte[] patchTarget(ClassLoader loader, String className, byte[] bytes) {
        ClassNode node = new ClassNode();
        // SKIP_FRAMES drops the existing stack map frames, because the injected code invalidates
        // them; ResourceClassWriter computes fresh ones when the class is written.
        new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES);
        // Holds only the keys noted for this class, true where their injections were made. It
        // decides both whether new bytes are returned and which properties the finally block
        // writes.
        Map<String, Boolean> made = new LinkedHashMap<>();
        try {
            patch(node, made);
            // If every key here lacked an injection point, nothing was changed, so the class loads
            // as it was. For example, a Level with tickBlockEntities but no
            // TickingBlockEntity.tick call records blockEntities=false and returns null.
            if (!made.containsValue(Boolean.TRUE)) {
                return null;
            }
            ClassWriter writer = new ResourceClassWriter(loader);
            node.accept(writer);
            return writer.toByteArray();
        } catch (RuntimeException e) {
            // A failure while patching or writing marks every key noted so far in this class false
            // for the rest of the run, because keyOk is shared, and the class loads unpatched.
            // keyReasons already holds a list for each such key because note created it.
            for (String key : made.keySet()) {
                keyOk.put(key, false);
                keyReasons.get(key).add("patching " + className + " failed: " + e);
            }
            return null;
        } finally {
            // Runs after every successful parse, including the null returns, so each key noted
            // here gets both properties. The value written is the cumulative keyOk, not this
            // class's outcome alone.
            for (String key : made.keySet()) {
                System.setProperty("org.belvadex.asm." + key, String.valueOf(keyOk.get(key)));
                System.setProperty("org.belvadex.asm." + key + ".reason", String.join("; ", keyReasons.get(key)));
            }
        }
    }

    private void patch(ClassNode c, Map<String, Boolean> made) {
        switch (c.name) {
            case "net/minecraft/server/MinecraftServer": {
                MethodNode tick = method(c, "tickServer", "(Ljava/util/function/BooleanSupplier;)V");
                // serverTick puts the start hook at the head of tickServer and the end hook before
                // each of its returns.
                if (note(made, "serverTick", tick == null ? "MinecraftServer.tickServer" : null, "MinecraftServer.tickServer")) {
                    wrap(tick, "onAsmServerTickStart", "onAsmServerTickEnd");
                }
                MethodNode shouldRun = method(c, "shouldRun", "(Lnet/minecraft/server/TickTask;)Z");
                // When shouldRunQueuedTask(task) is false, shouldRun returns false at once
                // (ICONST_0, IRETURN). The same key is noted again for BlockableEventLoop, and
                // keyOk ANDs both outcomes.
                if (note(made, "queuedTaskRun", shouldRun == null ? "MinecraftServer.shouldRun(TickTask)" : null, "MinecraftServer.shouldRun")) {
                    guardEntry(shouldRun, "shouldRunQueuedTask", new InsnNode(ICONST_0), new InsnNode(IRETURN));
                }
                break;
            }
            case "net/minecraft/util/thread/BlockableEventLoop": {
                MethodNode runAll = method(c, "runAllTasks", "()V");
                if (note(made, "serverTasks", runAll == null ? "BlockableEventLoop.runAllTasks" : null, "BlockableEventLoop.runAllTasks")) {
                    wrap(runAll, "onAsmServerTasksStart", "onAsmServerTasksEnd");
                }
                MethodNode doRun = method(c, "doRunTask", "(Ljava/lang/Runnable;)V");
                if (note(made, "queuedTaskRun", doRun == null ? "BlockableEventLoop.doRunTask" : null, "BlockableEventLoop.doRunTask")) {
                    InsnList entry = new InsnList();
                    // The Runnable sits in slot 1 (slot 0 is this), so the start hook receives the
                    // task itself; the end hook goes before each normal return, bracketing the
                    // body.
                    entry.add(new VarInsnNode(ALOAD, 1));
                    entry.add(hook("onAsmQueuedTaskStart", OBJECT_TO_VOID));
                    doRun.instructions.insert(entry);
                    beforeReturns(doRun, "onAsmQueuedTaskEnd");
                }
                break;
            }
            case "net/minecraft/world/ticks/LevelTicks": {
                MethodNode tick = method(c, "tick", "(JILjava/util/function/BiConsumer;)V");
                if (note(made, "levelTicks", tick == null ? "LevelTicks.tick" : null, "LevelTicks.tick")) {
                    // Slot 0 is this and the long game time takes slots 1 and 2, so the limit is 3.
                    InsnList entry = new InsnList();
                    // ILOAD, hook and ISTORE replace the int limit with the value
                    // computeScheduledTickBudget returns, before the original body reads it.
                    entry.add(new VarInsnNode(ILOAD, 3));
                    entry.add(hook("computeScheduledTickBudget", "(I)I"));
                    entry.add(new VarInsnNode(ISTORE, 3));
                    tick.instructions.insert(entry);
                    // wrap runs after the budget code is inserted, so its start hook lands ahead
                    // of that code at the head, and the budget computation falls inside the timed
                    // span.
                    wrap(tick, "onAsmScheduledTicksStart", "onAsmScheduledTicksEnd");
                }
                break;
            }
            case "net/minecraft/world/level/Level": {
                MethodNode tick = method(c, "tickBlockEntities", "()V");
                // calls() returns an empty list for a null method, so this lookup is safe before
                // the null check; both the method and at least one ticker call are required.
                List<MethodInsnNode> tickers = calls(tick, "net/minecraft/world/level/block/entity/TickingBlockEntity", "tick", "()V");
                String missing = tick == null ? "Level.tickBlockEntities"
                        : tickers.isEmpty() ? "TickingBlockEntity.tick call in Level.tickBlockEntities" : null;
                if (note(made, "blockEntities", missing, "Level.tickBlockEntities")) {
                    for (MethodInsnNode call : tickers) {
                        // Each ticker call is guarded on its receiver. When
                        // shouldRunBlockEntityTicker is false the ticker is popped and not ticked;
                        // otherwise it runs between the single-ticker start and end hooks.
                        guardCall(tick, call, "shouldRunBlockEntityTicker", "onAsmSingleBlockEntityTickStart", "onAsmSingleBlockEntityTickEnd", false);
                    }
                    wrap(tick, "onAsmBlockEntitiesStart", "onAsmBlockEntitiesEnd");
                }
                break;
            }
            case "net/minecraft/server/level/ServerLevel": {
                MethodNode tick = method(c, "tick", "(Ljava/util/function/BooleanSupplier;)V");
                MethodNode tickEntity = method(c, "tickNonPassenger", "(Lnet/minecraft/world/entity/Entity;)V");
                List<MethodInsnNode> forEach = calls(tick, "net/minecraft/world/level/entity/EntityTickList", "forEach", "(Ljava/util/function/Consumer;)V");
                // Names the first absent piece, checked in this order: the tick method, the
                // forEach call in it, then tickNonPassenger. All three must exist for the key to
                // be patched.
                String missing = tick == null ? "ServerLevel.tick"
                        : forEach.isEmpty() ? "EntityTickList.forEach call in ServerLevel.tick"
                        : tickEntity == null ? "ServerLevel.tickNonPassenger" : null;
                if (note(made, "entities", missing, "ServerLevel.tick and ServerLevel.tickNonPassenger")) {
                    for (MethodInsnNode call : forEach) {
                        // The hooks sit directly around the forEach instruction, after its
                        // receiver and consumer are already pushed. The ()V hooks leave the stack
                        // as it is, so the whole iteration is timed without touching its operands.
                        tick.instructions.insertBefore(call, hook("onAsmEntitiesStart", "()V"));
                        tick.instructions.insert(call, hook("onAsmEntitiesEnd", "()V"));
                    }
                    // tickNonPassenger returns at once, skipping the entity, when
                    // shouldRunEntityTick(entity) is false; slot 1 holds the Entity argument.
                    guardEntry(tickEntity, "shouldRunEntityTick", new InsnNode(RETURN));
                }
                break;
            }
            default: {
                List<MethodInsnNode> invokes = new ArrayList<>();
                // Every method of the class is scanned, and each IEventListener.invoke(Event) call
                // is guarded with both listener and event as operands. Injection comes before note
                // here, which changes nothing when no call is found.
                for (MethodNode m : c.methods) {
                    for (MethodInsnNode call : calls(m, "net/minecraftforge/eventbus/api/IEventListener", "invoke", "(Lnet/minecraftforge/eventbus/api/Event;)V")) {
                        guardCall(m, call, "shouldRunForgeTickListener", "onAsmForgeTickListenerStart", "onAsmForgeTickListenerEnd", true);
                        invokes.add(call);
                    }
                }
                // True when at least one call was found; the result of note is not needed, because
                // the injections are already made.
                note(made, "forgeTickListener", invokes.isEmpty() ? "IEventListener.invoke call in EventBus" : null, "EventBus IEventListener.invoke calls");
            }
        }
    }

    /** Records one key's outcome in this class; true when its injections are to be made. */
    private boolean note(Map<String, Boolean> made, String key, String missing, String patched) {
        // missing is null when every injection point was found. merge ANDs this class's outcome
        // with earlier ones, so a false stays false for the run: true then false gives false, and
        // false then true gives false.
        boolean ok = missing == null;
        made.put(key, ok);
        keyOk.merge(key, ok, Boolean::logicalAnd);
        // The reason list is created on a key's first note, which the catch and finally blocks in
        // patchTarget rely on.
        keyReasons.computeIfAbsent(key, k -> new ArrayList<>()).add(ok ? "patched " + patched : "not found: " + missing);
        return ok;
    }

    private static MethodNode method(ClassNode c, String name, String desc) {
        for (MethodNode m : c.methods) {
            // Takes the first concrete method with exactly this name and descriptor and returns
            // null otherwise; abstract declarations have no instructions to patch.
            if (m.name.equals(name) && m.desc.equals(desc) && (m.access & ACC_ABSTRACT) == 0) {
                return m;
            }
        }
        return null;
    }

    private static List<MethodInsnNode> calls(MethodNode m, String owner, String name, String desc) {
        List<MethodInsnNode> out = new ArrayList<>();
        if (m != null) {
            for (AbstractInsnNode insn : m.instructions) {
                // Owner, name and descriptor must match exactly, so a call made through a
                // different owner type is not collected. Matches keep instruction order.
                if (insn instanceof MethodInsnNode call && call.owner.equals(owner) && call.name.equals(name) && call.desc.equals(desc)) {
                    out.add(call);
                }
            }
        }
        return out;
    }

    private static MethodInsnNode hook(String name, String desc) {
        // Builds a new node on each call, as an ASM instruction node can belong to only one
        // instruction list.
        return new MethodInsnNode(INVOKESTATIC, MOD, name, desc, false);
    }

    /** start() at entry and end() before each return. */
    private static void wrap(MethodNode m, String start, String end) {
        // Returns are instrumented first; the start call then added at the head holds no return of
        // its own. A method left by an exception reaches no return instruction and so gets no end
        // call.
        beforeReturns(m, end);
        m.instructions.insert(hook(start, "()V"));
    }

    private static void beforeReturns(MethodNode m, String end) {
        // toArray takes a snapshot, so inserting does not disturb the walk. IRETURN through RETURN
        // covers the six return opcodes, and the operand-free end hook leaves any return value on
        // the stack.
        for (AbstractInsnNode insn : m.instructions.toArray()) {
            if (insn.getOpcode() >= IRETURN && insn.getOpcode() <= RETURN) {
                m.instructions.insertBefore(insn, hook(end, "()V"));
            }
        }
    }

    /** At entry: when guard(first argument) is false, the method leaves at once by exit. */
    private static void guardEntry(MethodNode m, String guard, AbstractInsnNode... exit) {
        LabelNode go = new LabelNode();
        InsnList entry = new InsnList();
        // Slot 1 is the first argument of an instance method. IFNE jumps to go over the exit code
        // when the guard returned true. The exit nodes are moved into this list, so each call
        // needs fresh ones.
        entry.add(new VarInsnNode(ALOAD, 1));
        entry.add(hook(guard, "(Ljava/lang/Object;)Z"));
        entry.add(new JumpInsnNode(IFNE, go));
        for (AbstractInsnNode insn : exit) {
            entry.add(insn);
        }
        entry.add(go);
        m.instructions.insert(entry);
    }

    /**
     * The call runs only when guard(its operands) is true, between start(its operands) and end();
     * otherwise its operands are dropped. The call takes a receiver, and with two a single argument.
     */
    private static void guardCall(MethodNode m, MethodInsnNode call, String guard, String start, String end, boolean two) {
        String args = two ? "(Ljava/lang/Object;Ljava/lang/Object;)" : "(Ljava/lang/Object;)";
        int dup = two ? DUP2 : DUP;
        LabelNode skip = new LabelNode();
        LabelNode done = new LabelNode();
        InsnList before = new InsnList();
        // For one operand r: DUP gives r r, the guard leaves r z and IFEQ pops z. On true, DUP and
        // start leave r for the original call, then end runs and GOTO skips the POP; on false, POP
        // drops r. DUP2/POP2 do the same for listener and event. Both paths meet at done with
        // equal stack height only because the guarded calls return void and their operands take
        // one slot each.
        before.add(new InsnNode(dup));
        before.add(hook(guard, args + "Z"));
        before.add(new JumpInsnNode(IFEQ, skip));
        before.add(new InsnNode(dup));
        before.add(hook(start, args + "V"));
        InsnList after = new InsnList();
        after.add(hook(end, "()V"));
        after.add(new JumpInsnNode(GOTO, done));
        after.add(skip);
        after.add(new InsnNode(two ? POP2 : POP));
        after.add(done);
        m.instructions.insertBefore(call, before);
        m.instructions.insert(call, after);
    }

    /**
     * Computes frames by reading super classes from the loader's class files, so that no class is
     * loaded while another is being transformed.
     */
    private static final class ResourceClassWriter extends ClassWriter {
        private final ClassLoader loader;

        ResourceClassWriter(ClassLoader loader) {
            super(COMPUTE_FRAMES);
            // A null loader stands for the bootstrap loader, so the system loader is searched for
            // class files instead.
            this.loader = loader != null ? loader : ClassLoader.getSystemClassLoader();
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            // Collects type1's chain from the class itself up to the root, then returns the first
            // class on type2's chain that is in it. For example, ServerLevel and Level give Level.
            // When the chains share nothing, or a class file cannot be read and a chain stops
            // early, java/lang/Object is returned.
            List<String> supers = new ArrayList<>();
            for (String t = type1; t != null; t = superName(t)) {
                supers.add(t);
            }
            for (String t = type2; t != null; t = superName(t)) {
                if (supers.contains(t)) {
                    return t;
                }
            }
            return "java/lang/Object";
        }

        private String superName(String type) {
            try (InputStream in = loader.getResourceAsStream(type + ".class")) {
                // Reads only the class header. A null result ends the chain on a missing resource,
                // on an IOException, and at java/lang/Object, whose super name is null.
                return in == null ? null : new ClassReader(in).getSuperName();
            } catch (IOException e) {
                return null;
            }
        }
    }
}
