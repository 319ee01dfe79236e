/*
 * Gives every BCEL Visitor callback a default that forwards to a more general one, so a subclass
 * can react at whichever level it needs. Each BCEL callback calls one of five category methods:
 * visitAttribute, visitConstant, visitConstantCP, visitFieldOrMethod or visitNode. These forward
 * upward until visitObject, where the chain ends and does nothing. For example,
 * visitConstantFieldref goes to visitConstantCP, then to visitConstant, visitNode and visitObject.
 * Overriding visitConstant therefore also sees field references, unless visitConstantCP is
 * overridden without calling on. Two extra callbacks, for bootstrap methods and decoded
 * instructions, go straight to visitObject.
 */
package net.brirodor.java.bytecode;

import org.apache.bcel.classfile.AnnotationDefault;
import org.apache.bcel.classfile.AnnotationEntry;
import org.apache.bcel.classfile.Annotations;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.BootstrapMethod;
import org.apache.bcel.classfile.BootstrapMethods;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.CodeException;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantCP;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantDouble;
import org.apache.bcel.classfile.ConstantFieldref;
import org.apache.bcel.classfile.ConstantFloat;
import org.apache.bcel.classfile.ConstantInteger;
import org.apache.bcel.classfile.ConstantInterfaceMethodref;
import org.apache.bcel.classfile.ConstantInvokeDynamic;
import org.apache.bcel.classfile.ConstantLong;
import org.apache.bcel.classfile.ConstantMethodHandle;
import org.apache.bcel.classfile.ConstantMethodType;
import org.apache.bcel.classfile.ConstantMethodref;
import org.apache.bcel.classfile.ConstantModule;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantPackage;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantString;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.ConstantValue;
import org.apache.bcel.classfile.EnclosingMethod;
import org.apache.bcel.classfile.ExceptionTable;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.FieldOrMethod;
import org.apache.bcel.classfile.InnerClass;
import org.apache.bcel.classfile.InnerClasses;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.LineNumber;
import org.apache.bcel.classfile.LineNumberTable;
import org.apache.bcel.classfile.LocalVariable;
import org.apache.bcel.classfile.LocalVariableTable;
import org.apache.bcel.classfile.LocalVariableTypeTable;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.MethodParameter;
import org.apache.bcel.classfile.MethodParameters;
import org.apache.bcel.classfile.Node;
import org.apache.bcel.classfile.ParameterAnnotationEntry;
import org.apache.bcel.classfile.ParameterAnnotations;
import org.apache.bcel.classfile.Signature;
import org.apache.bcel.classfile.SourceFile;
import org.apache.bcel.classfile.StackMap;
import org.apache.bcel.classfile.StackMapEntry;
import org.apache.bcel.classfile.Synthetic;
import org.apache.bcel.classfile.Unknown;
import org.apache.bcel.classfile.Visitor;
import org.apache.bcel.generic.Instruction;

public class BCELVisitorBase implements Visitor {
	
	/**
	 * Null until setContextProvider is called. BCELStructureVisitor.newInstance sets it to the
	 * context visitor it creates, before any walk starts from that visitor.
	 */
	private BCELContextProvider contextProvider;
	
	public final BCELContextProvider getContextProvider() {
		return this.contextProvider;
	}
	
	public final void setContextProvider(BCELContextProvider contextProvider) {
		this.contextProvider = contextProvider;
	}
	
	
	//*****************************************************************************************************************
	// Abstraction
	//*****************************************************************************************************************
	
	
	protected void visitObject(Object obj) {
		// do nothing
	}
	
	/**
	 * Shared end point for class-file elements. Attributes, constants, fields and methods all
	 * arrive here through their category methods, because each of those BCEL types is a Node.
	 */
	protected void visitNode(Node obj) {
		visitObject(obj);
	}
	
	protected void visitAttribute(Attribute obj) {
		visitNode(obj);
	}
	
	protected void visitConstant(Constant obj) {
		visitNode(obj);
	}
	
	/**
	 * Only constants whose BCEL class extends ConstantCP come here: Fieldref, Methodref,
	 * InterfaceMethodref and InvokeDynamic.
	 */
	protected void visitConstantCP(ConstantCP obj) {
		visitConstant(obj);
	}
	
	protected void visitFieldOrMethod(FieldOrMethod obj) {
		visitNode(obj);
	}
	
	
	//*****************************************************************************************************************
	// Specialized implementation (not necessarily)
	//*****************************************************************************************************************
	
	
	@Override
	public void visitJavaClass(JavaClass obj) {
		// The class as a whole is treated as a plain node and is not routed through any other
		// category method.
		visitNode(obj);
	}
	
	@Override
	public void visitConstantPool(ConstantPool obj) {
		visitNode(obj);
	}
	
	@Override
	public void visitConstantClass(ConstantClass obj) {
		visitConstant(obj);
	}
	
	@Override
	public void visitConstantDouble(ConstantDouble obj) {
		visitConstant(obj);
	}
	
	@Override
	public void visitConstantFieldref(ConstantFieldref obj) {
		visitConstantCP(obj);
	}
	
	@Override
	public void visitConstantFloat(ConstantFloat obj) {
		visitConstant(obj);
	}
	
	@Override
	public void visitConstantInteger(ConstantInteger obj) {
		visitConstant(obj);
	}
	
	@Override
	public void visitConstantInterfaceMethodref(ConstantInterfaceMethodref obj) {
		visitConstantCP(obj);
	}
	
	@Override
	public void visitConstantInvokeDynamic(ConstantInvokeDynamic obj) {
		// BCEL models InvokeDynamic as a ConstantCP, so it is grouped with the member references
		// even though it names no class.
		visitConstantCP(obj);
	}
	
	@Override
	public void visitConstantLong(ConstantLong obj) {
		visitConstant(obj);
	}
	
	@Override
	public void visitConstantMethodHandle(ConstantMethodHandle obj) {
		// ConstantMethodHandle is not a ConstantCP in BCEL, so it skips visitConstantCP. The same
		// holds for MethodType below.
		visitConstant(obj);
	}
	
	@Override
	public void visitConstantMethodref(ConstantMethodref obj) {
		visitConstantCP(obj);
	}
	
	@Override
	public void visitConstantMethodType(ConstantMethodType obj) {
		visitConstant(obj);
	}
	
	@Override
	public void visitConstantModule(ConstantModule obj) {
		visitConstant(obj);
	}
	
	@Override
	public void visitConstantNameAndType(ConstantNameAndType obj) {
		visitConstant(obj);
	}
	
	@Override
	public void visitConstantPackage(ConstantPackage obj) {
		visitConstant(obj);
	}
	
	@Override
	public void visitConstantString(ConstantString obj) {
		visitConstant(obj);
	}
	
	@Override
	public void visitConstantUtf8(ConstantUtf8 obj) {
		visitConstant(obj);
	}
	
	@Override
	public void visitField(Field obj) {
		visitFieldOrMethod(obj);
	}
	
	@Override
	public void visitMethod(Method obj) {
		visitFieldOrMethod(obj);
	}
	
	@Override
	public void visitAnnotation(Annotations obj) {
		visitAttribute(obj);
	}
	
	@Override
	public void visitAnnotationEntry(AnnotationEntry obj) {
		// An annotation entry lives inside an Annotations attribute but is not an attribute
		// itself, hence visitNode.
		visitNode(obj);
	}
	
	@Override
	public void visitAnnotationDefault(AnnotationDefault obj) {
		visitAttribute(obj);
	}
	
	@Override
	public void visitBootstrapMethods(BootstrapMethods obj) {
		visitAttribute(obj);
	}
	
	/**
	 * Not part of BCEL's Visitor interface, and a BootstrapMethod is not a Node, so it goes
	 * straight to visitObject.
	 */
	public void visitBootstrapMethod(BootstrapMethod obj) {
		visitObject(obj);
	}
	
	@Override
	public void visitCode(Code obj) {
		visitAttribute(obj);
	}
	
	@Override
	public void visitCodeException(CodeException obj) {
		// Rows of a Code attribute's handler table are nodes, not attributes. So are the other
		// per-row types below: inner class, line number, local variable, method parameter,
		// parameter annotation entry and stack map entry. All of them forward to visitNode.
		visitNode(obj);
	}
	
	/**
	 * Not part of BCEL's Visitor interface. A decoded Instruction is not a Node, so it goes
	 * straight to visitObject.
	 */
	public void visitCodeInstruction(Instruction obj) {
		visitObject(obj);
	}
	
	@Override
	public void visitConstantValue(ConstantValue obj) {
		visitAttribute(obj);
	}
	
	@Override
	public void visitDeprecated(org.apache.bcel.classfile.Deprecated obj) {
		// Written with its full name because the simple name Deprecated would refer to
		// java.lang.Deprecated, since no import names the BCEL type.
		visitAttribute(obj);
	}
	
	@Override
	public void visitEnclosingMethod(EnclosingMethod obj) {
		visitAttribute(obj);
	}
	
	@Override
	public void visitExceptionTable(ExceptionTable obj) {
		// This is the attribute listing a method's declared thrown exceptions. It is distinct from
		// the Code attribute's handler table, whose rows arrive in visitCodeException.
		visitAttribute(obj);
	}
	
	@Override
	public void visitInnerClasses(InnerClasses obj) {
		visitAttribute(obj);
	}
	
	@Override
	public void visitInnerClass(InnerClass obj) {
		visitNode(obj);
	}
	
	@Override
	public void visitLineNumberTable(LineNumberTable obj) {
		visitAttribute(obj);
	}
	
	@Override
	public void visitLineNumber(LineNumber obj) {
		visitNode(obj);
	}
	
	@Override
	public void visitLocalVariableTable(LocalVariableTable obj) {
		visitAttribute(obj);
	}
	
	@Override
	public void visitLocalVariable(LocalVariable obj) {
		visitNode(obj);
	}
	
	@Override
	public void visitLocalVariableTypeTable(LocalVariableTypeTable obj) {
		visitAttribute(obj);
	}
	
	@Override
	public void visitMethodParameters(MethodParameters obj) {
		visitAttribute(obj);
	}
	
	@Override
	public void visitMethodParameter(MethodParameter obj) {
		visitNode(obj);
	}
	
	@Override
	public void visitParameterAnnotation(ParameterAnnotations obj) {
		visitAttribute(obj);
	}
	
	@Override
	public void visitParameterAnnotationEntry(ParameterAnnotationEntry obj) {
		visitNode(obj);
	}
	
	@Override
	public void visitSignature(Signature obj) {
		visitAttribute(obj);
	}
	
	@Override
	public void visitSourceFile(SourceFile obj) {
		visitAttribute(obj);
	}
	
	@Override
	public void visitStackMap(StackMap obj) {
		visitAttribute(obj);
	}
	
	@Override
	public void visitStackMapEntry(StackMapEntry obj) {
		visitNode(obj);
	}
	
	@Override
	public void visitSynthetic(Synthetic obj) {
		visitAttribute(obj);
	}
	
	@Override
	public void visitUnknown(Unknown obj) {
		// Attributes that BCEL does not recognise are still routed through visitAttribute, like
		// the known ones.
		visitAttribute(obj);
	}
	
}
