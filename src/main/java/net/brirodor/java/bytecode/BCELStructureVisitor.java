/*
 * Walks a parsed class file from the top down: the class itself, its constant pool, attributes,
 * fields and methods, and then the entries nested inside each attribute, optionally decoding each
 * method's bytecode into instructions. newInstance wires three objects in a cycle. The caller's
 * base visitor gets a context visitor as its context provider, the context visitor gets this
 * structure visitor as its delegate, and callers receive the context visitor. Every child found
 * here is handed back to that context visitor rather than visited directly, so each step down the
 * tree passes through it before this class's overrides run again.
 */
package net.brirodor.java.bytecode;

import net.brirodor.util.ArgumentTool;

import org.apache.bcel.classfile.Annotations;
import org.apache.bcel.classfile.BootstrapMethod;
import org.apache.bcel.classfile.BootstrapMethods;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.InnerClasses;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.LineNumberTable;
import org.apache.bcel.classfile.LocalVariableTable;
import org.apache.bcel.classfile.LocalVariableTypeTable;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.MethodParameters;
import org.apache.bcel.classfile.Node;
import org.apache.bcel.classfile.ParameterAnnotationEntry;
import org.apache.bcel.classfile.ParameterAnnotations;
import org.apache.bcel.classfile.StackMap;
import org.apache.bcel.classfile.Visitor;
import org.apache.bcel.generic.InstructionList;

public final class BCELStructureVisitor extends BCELDelegatingVisitor<BCELVisitorBase> {
	
	/**
	 * The same context visitor that newInstance returns; every child element is routed through it.
	 */
	private final BCELContextVisitor<BCELVisitorBase> contextVisitor;
	/**
	 * When false, visitCode builds no InstructionList and passes no instructions on, so a walk
	 * covers only the class-file structure.
	 */
	private final boolean withInstructions;
	
	private BCELStructureVisitor(BCELVisitorBase visitor, BCELContextVisitor<BCELVisitorBase> contextVisitor, boolean withInstructions) {
		super(visitor);
		this.contextVisitor = ArgumentTool.nonNullArgument(contextVisitor);
		this.withInstructions = withInstructions;
	}
	
	/**
	 * The delegate can only be set after construction, because the structure visitor needs the
	 * context visitor in its own constructor. The result is the context visitor, not the structure
	 * visitor, so a walk started with it enters through the context visitor first.
	 */
	public static Visitor newInstance(BCELVisitorBase visitor, boolean withInstructions) {
		BCELContextVisitor<BCELVisitorBase> contextVisitor = new BCELContextVisitor<>(visitor);
		visitor.setContextProvider(contextVisitor);
		BCELStructureVisitor structureVisitor = new BCELStructureVisitor(visitor, contextVisitor, withInstructions);
		contextVisitor.setDelegate(structureVisitor);
		return contextVisitor;
	}
	
	// Visits the given nodes through the context visitor.
	private <TNode extends Node> void visitNodes(TNode[] nodes) {
		this.contextVisitor.visitNodes(nodes);
	}
	
	@Override
	public void visitJavaClass(JavaClass javaClass) {
		// The base call comes first, so whatever it does for the class happens before any child is
		// visited.
		super.visitJavaClass(javaClass);
		
		// ConstantPool.accept calls visitConstantPool on the visitor it is given. In every walk
		// the pool comes before attributes, fields and methods.
		javaClass.getConstantPool().accept(this.contextVisitor);
		
		visitNodes(javaClass.getAttributes());
		visitNodes(javaClass.getFields());
		visitNodes(javaClass.getMethods());
	}
	
	@Override
	public void visitConstantPool(ConstantPool obj) {
		super.visitConstantPool(obj);
		
		// The raw entry array holds null at index 0 and in the slot after each Long or Double, and
		// those nulls are passed along as well.
		visitNodes(obj.getConstantPool());
	}
	
	@Override
	public void visitField(Field obj) {
		super.visitField(obj);
		
		visitNodes(obj.getAttributes());
	}
	
	@Override
	public void visitMethod(Method obj) {
		super.visitMethod(obj);
		
		visitNodes(obj.getAttributes());
	}
	
	@Override
	public void visitAnnotation(Annotations obj) {
		super.visitAnnotation(obj);
		
		visitNodes(obj.getAnnotationEntries());
	}
	
	@Override
	public void visitBootstrapMethods(BootstrapMethods obj) {
		super.visitBootstrapMethods(obj);
		
		// A BootstrapMethod is not a Node, so each one is handed to the context visitor directly.
		for (BootstrapMethod bootstrapMethod : obj.getBootstrapMethods()) {
			this.contextVisitor.visitBootstrapMethod(bootstrapMethod);
		}
	}
	
	@Override
	public void visitCode(Code obj) {
		super.visitCode(obj);
		
		// Exception table rows are visited before the Code attribute's own nested attributes, such
		// as LineNumberTable and LocalVariableTable.
		visitNodes(obj.getExceptionTable());
		visitNodes(obj.getAttributes());
		
		if (this.withInstructions) {
			// The raw bytecode is decoded afresh on each visit. The list is local and nothing here
			// writes it back, so changes to its instructions do not reach the Code attribute.
			InstructionList instructionList = new InstructionList(obj.getCode());
			this.contextVisitor.visitInstructions(instructionList.getInstructions());
		}
	}
	
	@Override
	public void visitInnerClasses(InnerClasses obj) {
		super.visitInnerClasses(obj);
		
		visitNodes(obj.getInnerClasses());
	}
	
	@Override
	public void visitLineNumberTable(LineNumberTable obj) {
		super.visitLineNumberTable(obj);
		
		visitNodes(obj.getLineNumberTable());
	}
	
	@Override
	public void visitLocalVariableTable(LocalVariableTable obj) {
		super.visitLocalVariableTable(obj);
		
		visitNodes(obj.getLocalVariableTable());
	}
	
	@Override
	public void visitLocalVariableTypeTable(LocalVariableTypeTable obj) {
		super.visitLocalVariableTypeTable(obj);
		
		visitNodes(obj.getLocalVariableTypeTable());
	}
	
	@Override
	public void visitMethodParameters(MethodParameters obj) {
		super.visitMethodParameters(obj);
		
		visitNodes(obj.getParameters());
	}
	
	@Override
	public void visitParameterAnnotation(ParameterAnnotations obj) {
		super.visitParameterAnnotation(obj);
		
		// Descends two levels: first from the attribute to one entry per parameter, then, in
		// visitParameterAnnotationEntry, from each entry to its annotation entries.
		visitNodes(obj.getParameterAnnotationEntries());
	}
	
	@Override
	public void visitParameterAnnotationEntry(ParameterAnnotationEntry obj) {
		super.visitParameterAnnotationEntry(obj);
		
		visitNodes(obj.getAnnotationEntries());
	}
	
	@Override
	public void visitStackMap(StackMap obj) {
		super.visitStackMap(obj);
		
		visitNodes(obj.getStackMap());
	}
	
}
