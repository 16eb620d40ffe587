/*
 * Feeds generated and classpath class bytes straight to a transformer and reads the system
 * properties it writes. A null loader makes ResourceClassWriter fall back to the system loader.
 * The properties are JVM-wide, so they are shared across the test methods.
 */
package org.belvadex.asm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class BelvaDexTransformerTest {
    private final BelvaDexTransformer transformer = new BelvaDexTransformer();

    /** A class of that name whose one method, of that name and descriptor, returns at once. */
    private static byte[] classWith(String name, String method, String desc) {
        // COMPUTE_FRAMES with visitMaxs(0, 0) lets ASM work out the frames and stack sizes.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        MethodVisitor m = writer.visitMethod(Opcodes.ACC_PUBLIC, method, desc, null, null);
        m.visitCode();
        // The body is a bare RETURN: wrapping adds hooks to it, but it holds no call to guard.
        m.visitInsn(Opcodes.RETURN);
        m.visitMaxs(0, 0);
        m.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    private static String flag(String key) {
        return System.getProperty("org.belvadex.asm." + key);
    }

    private static String reason(String key) {
        return System.getProperty("org.belvadex.asm." + key + ".reason");
    }

    @Test
    void aTargetWithoutItsInjectionPointIsLeftUnchangedAndReportedFalse() {
        byte[] level = classWith("net/minecraft/world/level/Level", "tickBlockEntities", "()V");

        // The Level has tickBlockEntities but no TickingBlockEntity.tick call, so its bytes are
        // left alone and the key reads false.
        assertNull(transformer.transform(null, "net/minecraft/world/level/Level", null, null, level));
        assertEquals("false", flag("blockEntities"));
        assertTrue(reason("blockEntities").contains("TickingBlockEntity.tick call"), reason("blockEntities"));
    }

    @Test
    void aKeyIsTrueOnlyWhenItsTargetsInEveryClassWerePatched() throws Exception {
        byte[] server = classWith("net/minecraft/server/MinecraftServer", "tickServer", "(Ljava/util/function/BooleanSupplier;)V");
        // The generated MinecraftServer lacks shouldRun(TickTask), so serverTick is true while
        // queuedTaskRun is false.
        assertNotNull(transformer.transform(null, "net/minecraft/server/MinecraftServer", null, null, server));
        assertEquals("true", flag("serverTick"));
        assertEquals("false", flag("queuedTaskRun"));

        byte[] loop;
        // The loop class comes from the test classpath with doRunTask present.
        try (InputStream in = getClass().getResourceAsStream("/net/minecraft/util/thread/BlockableEventLoop.class")) {
            loop = in.readAllBytes();
        }
        assertNotNull(transformer.transform(null, "net/minecraft/util/thread/BlockableEventLoop", null, null, loop));
        assertEquals("true", flag("serverTasks"));
        // queuedTaskRun stays false because keyOk ANDs in the earlier miss, while the reason still
        // records this patch.
        assertEquals("false", flag("queuedTaskRun"));
        assertTrue(reason("queuedTaskRun").contains("patched BlockableEventLoop.doRunTask"), reason("queuedTaskRun"));
    }
}
