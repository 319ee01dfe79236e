/*
 * Forwards each BCEL visit callback to a wrapped BCELVisitorBase, wrapping each forward in
 * visitPre and visitPost hooks that subclasses can override. The default visitPre sends the
 * visited element to visitObject, which logs its simple class name at debug level and then calls
 * the base visitObject. Each callback runs in the same order: pre hook, delegate call, post hook.
 * The delegate field is read at call time, so setDelegate takes effect on the next callback, while
 * the logger chosen at construction stays fixed.
 */
package net.brirodor.java.bytecode;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.Logger;

import org.apache.bcel.classfile.AnnotationDefault;
import org.apache.bcel.classfile.AnnotationEntry;
import org.apache.bcel.classfile.Annotations;
import org.apache.bcel.classfile.BootstrapMethod;
import org.apache.bcel.classfile.BootstrapMethods;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.CodeException;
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
import org.apache.bcel.generic.Instruction;

/**
 * A {@code BCELVisitorBase} that delegates calls to another appropriately typed
 * {@code BCELVisitorBase}, calling {@code visitPre} before and {@code visitPost}
 * after each delegated call.
 *
 * @param <TVisitor> the type of the delegate
 */
public class BCELDelegatingVisitor<TVisitor extends BCELVisitorBase> extends BCELVisitorBase {
	/**
	 * Class-wide fallback logger, used only when the per-instance logger does not have debug
	 * enabled.
	 */
	private static final Logger classLogger = Logger.getLogger(BCELDelegatingVisitor.class);
	/**
	 * Typed as TVisitor, bounded by BCELVisitorBase, so every visit method called on it exists; it
	 * is not final because setDelegate replaces it.
	 */
	private TVisitor delegate;
	/**
	 * Chosen once in the constructor: named after the delegate's class, or after the runtime class
	 * of this visitor, which may be a subclass rather than BCELDelegatingVisitor itself.
	 */
	private final Logger logger;

	/**
	 * Creates a new {@code BCELDelegatingVisitor}.  Calls the other overload
	 * (specifying {@code true}).
	 *
	 * @param base the delegate
	 */
	public BCELDelegatingVisitor(TVisitor base) {
		// The one-argument form names the logger after the delegate, so debug output is grouped
		// under the wrapped visitor's class.
		this(base, true);
	}

	/**
	 * Creates a new {@code BCELDelegatingVisitor}.
	 *
	 * @param base        the delegate
	 * @param usesDelegate whether the logger is named after the delegate's class rather than this class.
	 */
	public BCELDelegatingVisitor(TVisitor base, boolean usesDelegate) {
		this.delegate = ArgumentTool.nonNullArgument(base);
		// This reads this.delegate, which is assigned on the line above, so the logger name comes
		// from the checked argument; a later setDelegate does not rename the logger.
		this.logger = Logger.getLogger(usesDelegate? this.delegate.getClass() : this.getClass());
	}

	/**
	 * Gets the canonical delegate for this delegating visitor.
	 *
	 * @return delegate
	 */
	public final TVisitor getDelegate() {
		return this.delegate;
	}

	/**
	 * Sets the delegate instance for this delegating visitor.
	 *
	 * @param base the new delegating visitor
	 */
	public final void setDelegate(TVisitor base) {
		// Only the delegate changes here; the logger keeps the name taken from the constructor's
		// delegate, or from this class.
		this.delegate = ArgumentTool.nonNullArgument(base);
	}

	/**
	 * Called before delegating; hands the instruction to visitObject.
	 *
	 * @param instruction the instruction
	 */
	protected void visitPre(Instruction instruction) {
		// Because the default routes through visitObject, logging and the base-class visitObject
		// happen before the delegate sees the element; an override that does not call super loses
		// both.
		visitObject(instruction);
	}

	/**
	 * Called after delegating.
	 *
	 * @param instruction the instruction
	 */
	protected void visitPost(Instruction instruction) {
	}

	/**
	 * Called before delegating; hands the node to visitObject.
	 *
	 * @param node the node
	 */
	protected void visitPre(Node node) {
		// Same routing as the Instruction overload; a subclass that wants to intercept both kinds
		// must override both overloads.
		visitObject(node);
	}

	/**
	 * Called after delegating.
	 *
	 * @param node the node
	 */
	protected void visitPost(Node node) {
	}

	/**
	 * Logs the visited object's type at debug level, then passes it on to the base class.
	 */
	@Override
	protected void visitObject(Object obj) {
		// The outer test lets the usual case, with debug off on both loggers, skip building the
		// message string entirely.
		if (this.logger.isDebugEnabled() || classLogger.isDebugEnabled()) {
			// When both loggers have debug on, only the instance logger writes, so each element is
			// logged once, not twice.
			if (this.logger.isDebugEnabled()) {
				this.logger.debug("visiting " + obj.getClass().getSimpleName());
			} else if (classLogger.isDebugEnabled()) {
				classLogger.debug("visiting " + obj.getClass().getSimpleName());
			}
		}
		// Runs whatever the log level, so base-class handling does not depend on logging
		// configuration.
		super.visitObject(obj);
	}

	@Override
	public void visitJavaClass(JavaClass clazz) {
		// Every callback below follows this three-step pattern; for example a JavaClass goes to
		// visitPre, then visitObject logs "visiting JavaClass", then the delegate's visitJavaClass
		// runs, and then visitPost.
		visitPre(clazz);
		// The delegate field is read at this point, so a visitPre override that calls setDelegate
		// makes the new delegate handle this element.
		delegate.visitJavaClass(clazz);
		// With no try/finally, visitPost runs only when the delegate returns normally; an
		// exception thrown by the delegate skips it.
		visitPost(clazz);
	}

	@Override
	public void visitConstantPool(ConstantPool obj) {
		visitPre(obj);
		delegate.visitConstantPool(obj);
		visitPost(obj);
	}

	@Override
	public void visitConstantClass(ConstantClass obj) {
		visitPre(obj);
		// Each constant callback forwards to the delegate method of the same name and type, so the
		// delegate sees exactly the callbacks this visitor receives.
		delegate.visitConstantClass(obj);
		visitPost(obj);
	}

	@Override
	public void visitConstantDouble(ConstantDouble obj) {
		visitPre(obj);
		delegate.visitConstantDouble(obj);
		visitPost(obj);
	}

	@Override
	public void visitConstantFieldref(ConstantFieldref obj) {
		visitPre(obj);
		delegate.visitConstantFieldref(obj);
		visitPost(obj);
	}

	@Override
	public void visitConstantFloat(ConstantFloat obj) {
		visitPre(obj);
		delegate.visitConstantFloat(obj);
		visitPost(obj);
	}

	@Override
	public void visitConstantInteger(ConstantInteger obj) {
		visitPre(obj);
		delegate.visitConstantInteger(obj);
		visitPost(obj);
	}

	@Override
	public void visitConstantInterfaceMethodref(ConstantInterfaceMethodref obj) {
		visitPre(obj);
		delegate.visitConstantInterfaceMethodref(obj);
		visitPost(obj);
	}

	@Override
	public void visitConstantInvokeDynamic(ConstantInvokeDynamic obj) {
		visitPre(obj);
		delegate.visitConstantInvokeDynamic(obj);
		visitPost(obj);
	}

	@Override
	public void visitConstantLong(ConstantLong obj) {
		visitPre(obj);
		delegate.visitConstantLong(obj);
		visitPost(obj);
	}

	@Override
	public void visitConstantMethodHandle(ConstantMethodHandle obj) {
		visitPre(obj);
		delegate.visitConstantMethodHandle(obj);
		visitPost(obj);
	}

	@Override
	public void visitConstantMethodref(ConstantMethodref obj) {
		visitPre(obj);
		delegate.visitConstantMethodref(obj);
		visitPost(obj);
	}

	@Override
	public void visitConstantMethodType(ConstantMethodType obj) {
		visitPre(obj);
		delegate.visitConstantMethodType(obj);
		visitPost(obj);
	}

	@Override
	public void visitConstantModule(ConstantModule obj) {
		visitPre(obj);
		delegate.visitConstantModule(obj);
		visitPost(obj);
	}

	@Override
	public void visitConstantNameAndType(ConstantNameAndType obj) {
		visitPre(obj);
		delegate.visitConstantNameAndType(obj);
		visitPost(obj);
	}

	@Override
	public void visitConstantPackage(ConstantPackage obj) {
		visitPre(obj);
		delegate.visitConstantPackage(obj);
		visitPost(obj);
	}

	@Override
	public void visitConstantString(ConstantString obj) {
		visitPre(obj);
		delegate.visitConstantString(obj);
		visitPost(obj);
	}

	@Override
	public void visitConstantUtf8(ConstantUtf8 obj) {
		visitPre(obj);
		delegate.visitConstantUtf8(obj);
		visitPost(obj);
	}

	@Override
	public void visitField(Field obj) {
		visitPre(obj);
		delegate.visitField(obj);
		visitPost(obj);
	}

	@Override
	public void visitMethod(Method obj) {
		visitPre(obj);
		delegate.visitMethod(obj);
		visitPost(obj);
	}

	@Override
	public void visitAnnotation(Annotations obj) {
		visitPre(obj);
		delegate.visitAnnotation(obj);
		visitPost(obj);
	}

	@Override
	public void visitAnnotationEntry(AnnotationEntry obj) {
		visitPre(obj);
		delegate.visitAnnotationEntry(obj);
		visitPost(obj);
	}

	@Override
	public void visitAnnotationDefault(AnnotationDefault obj) {
		visitPre(obj);
		delegate.visitAnnotationDefault(obj);
		visitPost(obj);
	}

	@Override
	public void visitBootstrapMethods(BootstrapMethods obj) {
		visitPre(obj);
		delegate.visitBootstrapMethods(obj);
		visitPost(obj);
	}

	/**
	 * A BootstrapMethod is neither Node nor Instruction, so there is no visitPre or visitPost.
	 */
	@Override
	public void visitBootstrapMethod(BootstrapMethod obj) {
		// As a result, visitObject and its debug logging do not run for bootstrap methods; the
		// element goes straight to the delegate.
		delegate.visitBootstrapMethod(obj);
	}

	@Override
	public void visitCode(Code obj) {
		visitPre(obj);
		delegate.visitCode(obj);
		visitPost(obj);
	}

	@Override
	public void visitCodeException(CodeException obj) {
		visitPre(obj);
		delegate.visitCodeException(obj);
		visitPost(obj);
	}

	/**
	 * Visits a code instruction.
	 */
	@Override
	public void visitCodeInstruction(Instruction instruction) {
		// Instructions use the Instruction overloads of visitPre and visitPost, not the Node ones,
		// so hooks written for Node never see code instructions.
		visitPre(instruction);
		delegate.visitCodeInstruction(instruction);
		visitPost(instruction);
	}

	@Override
	public void visitConstantValue(ConstantValue obj) {
		visitPre(obj);
		delegate.visitConstantValue(obj);
		visitPost(obj);
	}

	@Override
	public void visitDeprecated(org.apache.bcel.classfile.Deprecated obj) {
		// Fully qualified because the simple name Deprecated would refer to java.lang.Deprecated,
		// which is always imported implicitly.
		visitPre(obj);
		delegate.visitDeprecated(obj);
		visitPost(obj);
	}

	@Override
	public void visitEnclosingMethod(EnclosingMethod obj) {
		visitPre(obj);
		delegate.visitEnclosingMethod(obj);
		visitPost(obj);
	}

	@Override
	public void visitExceptionTable(ExceptionTable obj) {
		visitPre(obj);
		delegate.visitExceptionTable(obj);
		visitPost(obj);
	}

	@Override
	public void visitInnerClasses(InnerClasses obj) {
		visitPre(obj);
		delegate.visitInnerClasses(obj);
		visitPost(obj);
	}

	@Override
	public void visitInnerClass(InnerClass obj) {
		visitPre(obj);
		delegate.visitInnerClass(obj);
		visitPost(obj);
	}

	@Override
	public void visitLineNumberTable(LineNumberTable obj) {
		visitPre(obj);
		delegate.visitLineNumberTable(obj);
		visitPost(obj);
	}

	@Override
	public void visitLineNumber(LineNumber obj) {
		// Line numbers get the same Node hooks as their LineNumberTable, so a subclass hook can be
		// called for both the table and each of its entries if the traversal reports both.
		visitPre(obj);
		delegate.visitLineNumber(obj);
		visitPost(obj);
	}

	@Override
	public void visitLocalVariableTable(LocalVariableTable obj) {
		visitPre(obj);
		delegate.visitLocalVariableTable(obj);
		visitPost(obj);
	}

	@Override
	public void visitLocalVariable(LocalVariable obj) {
		visitPre(obj);
		delegate.visitLocalVariable(obj);
		visitPost(obj);
	}

	@Override
	public void visitLocalVariableTypeTable(LocalVariableTypeTable obj) {
		visitPre(obj);
		delegate.visitLocalVariableTypeTable(obj);
		visitPost(obj);
	}

	@Override
	public void visitMethodParameters(MethodParameters obj) {
		visitPre(obj);
		delegate.visitMethodParameters(obj);
		visitPost(obj);
	}

	@Override
	public void visitMethodParameter(MethodParameter obj) {
		visitPre(obj);
		delegate.visitMethodParameter(obj);
		visitPost(obj);
	}

	@Override
	public void visitParameterAnnotation(ParameterAnnotations obj) {
		visitPre(obj);
		delegate.visitParameterAnnotation(obj);
		visitPost(obj);
	}

	@Override
	public void visitParameterAnnotationEntry(ParameterAnnotationEntry obj) {
		visitPre(obj);
		delegate.visitParameterAnnotationEntry(obj);
		visitPost(obj);
	}

	@Override
	public void visitSignature(Signature obj) {
		visitPre(obj);
		delegate.visitSignature(obj);
		visitPost(obj);
	}

	@Override
	public void visitSourceFile(SourceFile obj) {
		visitPre(obj);
		delegate.visitSourceFile(obj);
		visitPost(obj);
	}

	@Override
	public void visitStackMap(StackMap obj) {
		visitPre(obj);
		delegate.visitStackMap(obj);
		visitPost(obj);
	}

	@Override
	public void visitStackMapEntry(StackMapEntry obj) {
		visitPre(obj);
		delegate.visitStackMapEntry(obj);
		visitPost(obj);
	}

	@Override
	public void visitSynthetic(Synthetic synthetic) {
		// The parameter name differs from the others, but the element still passes through the
		// Node overloads of visitPre and visitPost.
		visitPre(synthetic);
		delegate.visitSynthetic(synthetic);
		visitPost(synthetic);
	}

	@Override
	public void visitUnknown(Unknown obj) {
		// BCEL represents attributes it does not recognize as Unknown; they are logged and
		// bracketed like any other Node, so the hooks see them even if the delegate ignores them.
		visitPre(obj);
		delegate.visitUnknown(obj);
		visitPost(obj);
	}
}
