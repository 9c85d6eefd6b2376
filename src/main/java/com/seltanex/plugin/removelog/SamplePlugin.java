/*
 * Strips android.util.Log calls from compiled classes by editing bytecode with the ASM tree API.
 * Both transform and transformJar parse the bytes into a ClassNode, pass each method to
 * removeLogLable, and write the class back out. removeLogLable works in two passes over a method's
 * instruction list. It first collects the label that opens each matching log statement, then
 * deletes the instructions between each collected label and the next label.
 */
package com.seltanex.plugin.removelog;

import com.seltanex.asm.method_hook.BasePlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.jar.JarEntry;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

public class SamplePlugin extends BasePlugin<SampleExtension> {

    @Override
    public SampleExtension initExtension() {
        return new SampleExtension();
    }

    @Override
    public byte[] transform(byte[] classBytes, File classInputDir) {
        //根据输入的字节码，创建一个ClassReader
        ClassReader classReader = new ClassReader(classBytes);
        getLogger().log(classReader.getClassName());
        ClassNode classNode = new ClassNode();
        // The whole class is read into a tree so that method instruction lists can be edited in
        // place.
        classReader.accept(classNode, ClassReader.EXPAND_FRAMES);
        classNode.methods.forEach(new Consumer<MethodNode>() {
            @Override
            public void accept(MethodNode methodNode) {
                removeLogLable(methodNode);
            }
        });
        // COMPUTE_MAXS recomputes max stack and max locals, which change once instructions are
        // removed.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classNode.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Removes each android.util.Log call whose result is dropped, together with the
     * instructions between its preceding label and the next label.
     */
    private void removeLogLable(MethodNode methodNode) {
        try {
            //拿到指令列表
            AbstractInsnNode abs = methodNode.instructions.getFirst();
            // Labels are only gathered during the scan, so the list being walked is not changed
            // under it.
            List<AbstractInsnNode> mustBeRemovedLable = new ArrayList<>();
            // A match is a call on android/util/Log directly followed by POP, meaning its int
            // result is dropped, as in a plain statement.
            while (abs != null) {
                //查找log
                if (abs instanceof MethodInsnNode
                        && ((MethodInsnNode) abs).owner.equals("android/util/Log")
                        && abs.getNext().getOpcode() == Opcodes.POP) {
                    AbstractInsnNode find = abs;
                    boolean hasLDC = false;//常量打印
                    boolean hasMethodInsnNode = false;//无参拼接打印
                    boolean hasTypeInsnNode = false;//有参拼接打印

                    //向上寻找对应log的lable
                    while (find.getPrevious() != null) {
                        find = find.getPrevious();
                        if (find instanceof LdcInsnNode) {//找到ldc常量
                            hasLDC = true;
                        }
                        if (find instanceof MethodInsnNode) {
                            hasMethodInsnNode = true;
                        }
                        if (find instanceof TypeInsnNode
                                && ((TypeInsnNode) find).desc.equals("java/lang/StringBuilder")) {
                            hasTypeInsnNode = true;
                        }

                        if (find instanceof LabelNode){
                            // The first label met starts the statement, removed when it holds a
                            // constant only or a StringBuilder concatenation with a constant.
                            if (hasLDC && !hasMethodInsnNode && !hasTypeInsnNode) {
                                mustBeRemovedLable.add(find);
                            } else if (hasMethodInsnNode && hasTypeInsnNode && hasLDC) {
                                mustBeRemovedLable.add(find);
                            }
                            // Stopping at the first label keeps earlier statements from affecting
                            // the flags.
                            break;
                        }
                    }
                }
                //循环
                abs = abs.getNext();
            }
            // Both labels stay in the list; only the instructions strictly between them are
            // removed.
            for (int i = 0; i < mustBeRemovedLable.size(); i++) {
                AbstractInsnNode l = mustBeRemovedLable.get(i);
                while (l != null) {//遍历直到删除到下一个lable
                    l = l.getNext();
                    // The first step lands just after the starting label, and this check stops
                    // that label from being removed.
                    if (l == null || l.getPrevious() instanceof  LabelNode){
                        continue;
                    }
                    methodNode.instructions.remove(l.getPrevious());
                    if (l instanceof LabelNode){
                        break;
                    }
                }
            }
            mustBeRemovedLable.clear();
        } catch (Exception exception) {
            // Any exception is printed instead of rethrown, so the class is still written out.
            exception.printStackTrace();
        }
    }

    @Override
    public byte[] transformJar(byte[] classBytes, File classInputDir, JarEntry jarEntry) {
        // Jar classes go through the same read, strip and write steps as transform.
        ClassReader classReader = new ClassReader(classBytes);
        getLogger().log(classReader.getClassName());
        ClassNode classNode = new ClassNode();
        classReader.accept(classNode, ClassReader.EXPAND_FRAMES);
        classNode.methods.forEach(new Consumer<MethodNode>() {
            @Override
            public void accept(MethodNode methodNode) {
                removeLogLable(methodNode);
            }
        });
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classNode.accept(writer);
        return writer.toByteArray();
    }


    @Override
    public String getName() {
        return "removelog";
    }

}
