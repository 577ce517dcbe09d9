// Stand-in for the agent's weaver (the host program can't be had): a Java agent that merges each
// class marked @Weaving into the class of the same name that its loader also finds.
package valvadex.agent;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collections;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Agent implements ClassFileTransformer, Opcodes {
    static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";

    public static void premain(String args, Instrumentation inst) {
        inst.addTransformer(new Agent());
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
        if (loader == null || name == null || redefined != null || name.startsWith("org/objectweb/asm/") || name.startsWith("valvadex/agent/"))
            return null;
        try {
            ClassNode weave = null, orig = null;
            for (URL url : Collections.list(loader.getResources(name + ".class"))) {
                ClassNode node = new ClassNode();
                try (InputStream in = url.openStream()) {
                    new ClassReader(in).accept(node, 0);
                }
                if (isWeave(node))
                    weave = node;
                else
                    orig = node;
            }
            return weave == null || orig == null ? null : merge(orig, weave);
        } catch (Throwable t) {
            Logger.println("agent", t);
            return null;
        }
    }

    static boolean isWeave(ClassNode node) {
        if (node.invisibleAnnotations != null)
            for (AnnotationNode a : node.invisibleAnnotations)
                if (a.desc.equals(WEAVING))
                    return true;
        return false;
    }

    static MethodNode find(ClassNode node, String name, String desc) {
        for (MethodNode m : node.methods)
            if (m.name.equals(name) && m.desc.equals(desc))
                return m;
        return null;
    }

    static byte[] merge(ClassNode orig, ClassNode weave) {
        for (FieldNode f : weave.fields) {
            boolean has = false;
            for (FieldNode o : orig.fields)
                has |= o.name.equals(f.name);
            if (!has)
                orig.fields.add(f);
        }
        for (MethodNode m : weave.methods) {
            if (m.name.startsWith("<"))
                continue;
            if (m.name.startsWith("lambda$"))
                m.name += "$weave";
            MethodNode o = find(orig, m.name, m.desc);
            if (o != null) {
                o.name += "$origin";
                o.access = o.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
            }
            for (AbstractInsnNode insn : m.instructions.toArray()) {
                if (insn instanceof InvokeDynamicInsnNode) {
                    Object[] args = ((InvokeDynamicInsnNode) insn).bsmArgs;
                    for (int i = 0; i < args.length; i++) {
                        if (!(args[i] instanceof Handle))
                            continue;
                        Handle h = (Handle) args[i];
                        if (h.getOwner().equals(weave.name) && h.getName().startsWith("lambda$"))
                            args[i] = new Handle(h.getTag(), h.getOwner(), h.getName() + "$weave", h.getDesc(), h.isInterface());
                    }
                } else if (o != null && insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN)) {
                    boolean isStatic = (o.access & ACC_STATIC) != 0;
                    InsnList call = new InsnList();
                    int slot = 0;
                    if (!isStatic)
                        call.add(new VarInsnNode(ALOAD, slot++));
                    for (Type t : Type.getArgumentTypes(o.desc)) {
                        call.add(new VarInsnNode(t.getOpcode(ILOAD), slot));
                        slot += t.getSize();
                    }
                    call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, orig.name, o.name, o.desc, false));
                    m.instructions.insert(insn, call);
                    m.instructions.remove(insn);
                }
            }
            orig.methods.add(m);
        }
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        orig.accept(w);
        return w.toByteArray();
    }
}
