package net.brirodor.java.bytecode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.List;

import net.brirodor.java.JavaClassFileVersion;
import net.brirodor.util.ArgumentTool;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.CodeException;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantCP;
import org.apache.bcel.classfile.ConstantFieldref;
import org.apache.bcel.classfile.ConstantInvokeDynamic;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantObject;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantString;
import org.apache.bcel.classfile.ConstantValue;
import org.apache.bcel.classfile.ExceptionTable;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.LineNumber;
import org.apache.bcel.classfile.LineNumberTable;
import org.apache.bcel.classfile.LocalVariable;
import org.apache.bcel.classfile.LocalVariableTable;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.SourceFile;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.CPInstruction;
import org.apache.bcel.generic.ConstantPushInstruction;
import org.apache.bcel.generic.IINC;
import org.apache.bcel.generic.INVOKEINTERFACE;
import org.apache.bcel.generic.IndexedInstruction;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MULTIANEWARRAY;
import org.apache.bcel.generic.NEWARRAY;
import org.apache.bcel.generic.Select;
import org.apache.bcel.generic.TABLESWITCH;

/**
 * Writes the walked class as Jasmin assembler text. Each field and method is written whole when
 * it is visited (from its own attributes and its Code), so the nested visits are not needed and
 * the text is complete after the last method. Numbers are written as Java prints them: a float
 * or double always has a '.' or is NaN, Infinity or -Infinity, so ldc and ldc2_w tell it from an
 * int or long. Strings escape '\\', '"' and newline, and every other char outside printable ASCII
 * as a backslash-u sequence. Labels are named L and the byte offset they stand for.
 */
public class BCELJasminVisitor extends BCELVisitorBase {
	
	/**
	 * Access keywords by flag bit; bits 5 to 7 differ between classes, fields and methods, and
	 * the interface bit is written as the .interface directive.
	 */
	private static final String[] ACCESS = { "public", "private", "protected", "static", "final", null, null, null,
		"native", null, "abstract", "strict", "synthetic", "annotation", "enum" };
	
	/**
	 * Attributes the text holds; verbose mode names every other one in a comment.
	 */
	private static final List<String> HELD = List.of("SourceFile", "ConstantValue", "Code", "Exceptions",
		"LineNumberTable", "LocalVariableTable");
	
	private final Writer writer;
	private String eol = System.lineSeparator();
	private String indent = "  ";
	private boolean printHeader;
	private boolean verbose;
	private boolean debug;
	private boolean useLabels = true;
	private boolean printOffsets;
	private boolean relativeBranchTargetOffsets;
	
	/**
	 * The pool of the class being written, set by visitJavaClass.
	 */
	private ConstantPool pool;
	
	/**
	 * Writes to the given writer, flushing it after each line.
	 */
	public BCELJasminVisitor(Writer writer) {
		this.writer = ArgumentTool.nonNullArgument(writer, "writer");
	}
	
	public final void setEOL(String eol) {
		this.eol = ArgumentTool.nonNullArgument(eol, "eol");
	}
	
	public final void setIndent(String indent) {
		this.indent = ArgumentTool.nonNullArgument(indent, "indent");
	}
	
	public final void setPrintHeader(boolean printHeader) {
		this.printHeader = printHeader;
	}
	
	public final void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	public final void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	public final void setUseLabels(boolean useLabels) {
		this.useLabels = useLabels;
	}
	
	public final void setPrintOffsets(boolean printOffsets) {
		this.printOffsets = printOffsets;
	}
	
	/**
	 * Only used with labels off: targets as $+n / $-n from the branching instruction.
	 */
	public final void setRelativeBranchTargetOffsets(boolean relativeBranchTargetOffsets) {
		this.relativeBranchTargetOffsets = relativeBranchTargetOffsets;
	}
	
	@Override
	public void visitJavaClass(JavaClass obj) {
		this.pool = obj.getConstantPool();
		if (this.printHeader) {
			line(0, "; class   " + obj.getClassName());
			line(0, "; version " + JavaClassFileVersion.fromVersion(obj.getMajor(), obj.getMinor()));
			line(0, "; source  " + obj.getSourceFileName());
			line(0, "");
		}
		for (Attribute attribute : obj.getAttributes()) {
			if (this.debug && attribute instanceof SourceFile) {
				line(0, ".source " + ((SourceFile) attribute).getSourceFileName());
			}
		}
		line(0, (obj.isInterface() ? ".interface " : ".class ") + access(obj.getAccessFlags(), "super", null, null)
			+ constant(obj.getClassNameIndex()));
		if (obj.getSuperclassNameIndex() != 0) {
			line(0, ".super " + constant(obj.getSuperclassNameIndex()));
		}
		for (int index : obj.getInterfaceIndices()) {
			line(0, ".implements " + constant(index));
		}
		unheld(0, obj.getAttributes());
		line(0, "");
	}
	
	@Override
	public void visitField(Field obj) {
		ConstantValue value = obj.getConstantValue();
		line(0, ".field " + access(obj.getAccessFlags(), null, "volatile", "transient") + obj.getName() + " "
			+ obj.getSignature() + (value == null ? "" : " = " + constant(value.getConstantValueIndex())));
		unheld(1, obj.getAttributes());
	}
	
	@Override
	public void visitMethod(Method obj) {
		line(0, "");
		line(0, ".method " + access(obj.getAccessFlags(), "synchronized", "bridge", "varargs") + obj.getName()
			+ obj.getSignature());
		ExceptionTable exceptions = obj.getExceptionTable();
		if (exceptions != null) {
			for (int index : exceptions.getExceptionIndexTable()) {
				line(1, ".throws " + constant(index));
			}
		}
		unheld(1, obj.getAttributes());
		if (obj.getCode() != null) {
			code(obj.getCode());
		}
		line(0, ".end method");
	}
	
	/**
	 * Writes limits, catches, variables and the instructions with their labels and lines.
	 */
	private void code(Code code) {
		line(1, ".limit stack " + code.getMaxStack());
		line(1, ".limit locals " + code.getMaxLocals());
		InstructionHandle[] handles = new InstructionList(code.getCode()).getInstructionHandles();
		int length = code.getCode().length;
		// Positions that get a label, with room for one after the last instruction.
		boolean[] labelled = new boolean[length + 1];
		for (CodeException entry : code.getExceptionTable()) {
			mark(labelled, entry.getStartPC(), entry.getEndPC(), entry.getHandlerPC());
			line(1, ".catch " + (entry.getCatchType() == 0 ? "all" : constant(entry.getCatchType())) + " from "
				+ label(entry.getStartPC()) + " to " + label(entry.getEndPC()) + " using " + label(entry.getHandlerPC()));
		}
		LineNumberTable lines = this.debug ? code.getLineNumberTable() : null;
		LocalVariableTable variables = this.debug ? code.getLocalVariableTable() : null;
		if (variables != null) {
			for (LocalVariable variable : variables.getLocalVariableTable()) {
				int end = variable.getStartPC() + variable.getLength();
				mark(labelled, variable.getStartPC(), end);
				line(1, ".var " + variable.getIndex() + " is " + variable.getName() + " " + variable.getSignature()
					+ " from " + label(variable.getStartPC()) + " to " + label(end));
			}
		}
		for (InstructionHandle handle : handles) {
			if (handle.getInstruction() instanceof BranchInstruction) {
				mark(labelled, ((BranchInstruction) handle.getInstruction()).getTarget().getPosition());
			}
			if (handle.getInstruction() instanceof Select) {
				for (InstructionHandle target : ((Select) handle.getInstruction()).getTargets()) {
					mark(labelled, target.getPosition());
				}
			}
		}
		for (InstructionHandle handle : handles) {
			int position = handle.getPosition();
			if (labelled[position]) {
				line(0, "L" + position + ":");
			}
			if (lines != null) {
				for (LineNumber number : lines.getLineNumberTable()) {
					if (number.getStartPC() == position) {
						line(1, ".line " + number.getLineNumber());
					}
				}
			}
			instruction(handle.getInstruction(), position);
		}
		if (labelled[length]) {
			line(0, "L" + length + ":");
		}
		unheld(1, code.getAttributes());
	}
	
	private void instruction(Instruction instruction, int position) {
		String offset = this.printOffsets ? " ; @" + position : "";
		if (instruction instanceof Select) {
			Select select = (Select) instruction;
			int[] keys = select.getMatchs();
			boolean table = instruction instanceof TABLESWITCH;
			line(1, instruction.getName() + (table ? " " + keys[0] + " " + keys[keys.length - 1] : "") + offset);
			for (int i = 0; i < keys.length; i++) {
				line(2, (table ? "" : keys[i] + " : ") + target(position, select.getTargets()[i]));
			}
			line(2, "default : " + target(position, select.getTarget()));
		} else {
			line(1, instruction.getName() + operands(instruction, position) + offset);
		}
	}
	
	/**
	 * The operands of any instruction but a switch, with a leading space, or "" for none.
	 */
	private String operands(Instruction instruction, int position) {
		if (instruction instanceof BranchInstruction) {
			return " " + target(position, ((BranchInstruction) instruction).getTarget());
		}
		if (instruction instanceof CPInstruction) {
			String text = " " + constant(((CPInstruction) instruction).getIndex());
			if (instruction instanceof INVOKEINTERFACE) {
				return text + " " + ((INVOKEINTERFACE) instruction).getCount();
			}
			return instruction instanceof MULTIANEWARRAY ? text + " " + ((MULTIANEWARRAY) instruction).getDimensions() : text;
		}
		if (instruction instanceof NEWARRAY) {
			return " " + Const.getTypeName(((NEWARRAY) instruction).getTypecode());
		}
		if (instruction.getLength() == 1) {
			return "";
		}
		if (instruction instanceof IINC) {
			return " " + ((IINC) instruction).getIndex() + " " + ((IINC) instruction).getIncrement();
		}
		// What is left is a local variable instruction or ret with an explicit index, or bipush / sipush.
		return " " + (instruction instanceof IndexedInstruction ? ((IndexedInstruction) instruction).getIndex()
			: ((ConstantPushInstruction) instruction).getValue());
	}
	
	/**
	 * A pool entry as an operand or field value: a class name, a quoted string, a number, or
	 * owner/name and descriptor of a member (a space before a field's descriptor).
	 */
	private String constant(int index) {
		Constant constant = this.pool.getConstant(index);
		if (constant instanceof ConstantString) {
			return quote(((ConstantString) constant).getBytes(this.pool));
		}
		if (constant instanceof ConstantCP) {
			ConstantCP member = (ConstantCP) constant;
			ConstantNameAndType nameAndType = this.pool.getConstant(member.getNameAndTypeIndex(), ConstantNameAndType.class);
			String text = nameAndType.getName(this.pool) + (constant instanceof ConstantFieldref ? " " : "")
				+ nameAndType.getSignature(this.pool);
			// The class index of an invokedynamic is a bootstrap method, not an owner.
			return constant instanceof ConstantInvokeDynamic ? text
				: this.pool.getConstantString(member.getClassIndex(), Const.CONSTANT_Class) + "/" + text;
		}
		return constant instanceof ConstantObject ? String.valueOf(((ConstantObject) constant).getConstantValue(this.pool))
			: this.pool.constantToString(constant);
	}
	
	private static String quote(String text) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				quoted.append('\\').append(c);
			} else if (c == '\n') {
				quoted.append("\\n");
			} else if (c < ' ' || c > '~') {
				quoted.append(String.format("\\u%04x", (int) c));
			} else {
				quoted.append(c);
			}
		}
		return quoted.append('"').toString();
	}
	
	/**
	 * The access keywords of the flags, each followed by a space; special names bits 5 to 7.
	 */
	private static String access(int flags, String... special) {
		StringBuilder text = new StringBuilder();
		for (int bit = 0; bit < ACCESS.length; bit++) {
			String name = bit >= 5 && bit <= 7 ? special[bit - 5] : ACCESS[bit];
			if ((flags & 1 << bit) != 0 && name != null) {
				text.append(name).append(' ');
			}
		}
		return text.toString();
	}
	
	private void mark(boolean[] labelled, int... positions) {
		for (int position : positions) {
			labelled[position] = this.useLabels;
		}
	}
	
	/**
	 * A position in .catch and .var: a label, or with labels off the absolute offset.
	 */
	private String label(int position) {
		return this.useLabels ? "L" + position : String.valueOf(position);
	}
	
	private String target(int from, InstructionHandle to) {
		int distance = to.getPosition() - from;
		return this.useLabels || !this.relativeBranchTargetOffsets ? label(to.getPosition())
			: (distance < 0 ? "$" : "$+") + distance;
	}
	
	/**
	 * In verbose mode, comments on each attribute the text cannot hold.
	 */
	private void unheld(int level, Attribute[] attributes) {
		for (Attribute attribute : attributes) {
			if (this.verbose && !HELD.contains(attribute.getName())) {
				for (String text : ("not held: " + attribute).split("\\R")) {
					line(level, "; " + text);
				}
			}
		}
	}
	
	private void line(int level, String text) {
		try {
			this.writer.write(this.indent.repeat(text.isEmpty() ? 0 : level) + text + this.eol);
			this.writer.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
}
