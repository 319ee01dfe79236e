package net.brirodor.java.bytecode;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.tools.ToolProvider;

import net.brirodor.util.EOL;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.BootstrapMethod;
import org.apache.bcel.classfile.BootstrapMethods;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ARETURN;
import org.apache.bcel.generic.CPInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.RETURN;
import org.apache.bcel.generic.Type;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BytecodeAnalysisTest {

	/**
	 * JUnit injects a fresh directory before each test.
	 */
	@TempDir
	Path dir;

	/** Compiles one source file into the temp dir and parses the named class. */
	private JavaClass compile(String className, String source) throws Exception {
		// A dotted class name maps to a package path, e.g. p.A to p/A.java, and with -d the class
		// file lands at the same relative path.
		Path file = dir.resolve(className.replace('.', '/') + ".java");
		Files.createDirectories(file.getParent());
		Files.writeString(file, source);
		// The compiler returns 0 on success, so any compile error fails the test here.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"--release", "17", "-d", dir.toString(), file.toString()));
		return new ClassParser(dir.resolve(className.replace('.', '/') + ".class").toString()).parse();
	}

	private JavaClass compileA() throws Exception {
		// A combines a superclass, two interfaces, a constant, a generic field, a constructor with
		// a throws list and a method returning an array, so each part of the abstract is
		// exercised.
		return compile("p.A", "package p; import java.util.*;\n"
				+ "public class A extends Thread implements java.io.Serializable, Cloneable {\n"
				+ "  public static final int MAX = 42;\n  private List<Map<String, Long>> items;\n"
				+ "  public A(int x) throws java.io.IOException, InterruptedException {}\n"
				+ "  protected long[] m(A a) { return null; }\n}\n");
	}

	@Test
	void javaAbstract() throws Exception {
		// The field type appears without its type arguments, parameters are named arg1 onward, and
		// throws lists and interfaces line up in a column.
		assertEquals("package p;\npublic class A\n  extends    Thread\n"
				+ "  implements java.io.Serializable,\n             Cloneable\n{\n"
				+ "  // fields:\n  public static final int MAX = 42;\n  private java.util.List items;\n"
				+ "  // methods:\n  public A(int arg1)\n    throws java.io.IOException,\n"
				+ "           InterruptedException;\n  protected long[] m(A arg1);\n}\n",
				new JavaDecompiler(EOL.LF, "  ").getJavaAbstract(compileA()));
	}

	@Test
	void dependencies() throws Exception {
		// Long, String and Map are named only by the generic Signature of the field.
		assertEquals("java.io.IOException\njava.io.Serializable\njava.lang.Cloneable\n"
				+ "java.lang.InterruptedException\njava.lang.Long\njava.lang.String\n"
				+ "java.lang.Thread\njava.util.List\njava.util.Map\n",
				new JavaDecompiler(EOL.LF, "  ").getDependencies(compileA()));
		// Bounds, type variables, wildcards and primitives in generic signatures name no class.
		assertEquals("java.lang.CharSequence\njava.lang.Number\njava.lang.Object\njava.lang.String\njava.util.List\n",
				new JavaDecompiler(EOL.LF, "  ").getDependencies(compile("p.G", "package p; import java.util.List;\n"
				+ "class G<T extends Number> { T t; List<? extends CharSequence> w; void m(int i, List<String> l) {} }")));
	}

	@Test
	void verify() throws Exception {
		// Compiled code must pass verification without throwing.
		new JavaClassVerifier().verify(compileA());
		// Builds a class by hand whose static int method is only IRETURN, with nothing pushed on
		// the stack, and the verifier must reject it.
		ClassGen cg = new ClassGen("q.Broken", "java.lang.Object", null, Const.ACC_PUBLIC, null);
		InstructionList il = new InstructionList(InstructionConst.IRETURN);
		cg.addMethod(new MethodGen(Const.ACC_PUBLIC | Const.ACC_STATIC, Type.INT, Type.NO_ARGS, null, "f",
				"q.Broken", il, cg.getConstantPool()).getMethod());
		assertThrows(JavaClassVerificationException.class, () -> new JavaClassVerifier().verify(cg.getJavaClass()));
	}

	private JavaClass compileLambda() throws Exception {
		// The lambda makes javac emit an invokedynamic together with a BootstrapMethods attribute,
		// whose references usage tracking must record.
		return compile("L", "public class L { Runnable r() { return () -> {}; } }");
	}

	/**
	 * Copies the recorded use paths into a list so they can be compared and searched.
	 */
	private static List<String> uses(ConstantInfo info) {
		List<String> uses = new ArrayList<>();
		info.getRecordedUses().forEach(uses::add);
		return uses;
	}

	@Test
	void collectUsageInfo() throws Exception {
		JavaClass jc = compileLambda();
		ConstantPoolInfo info = new ConstantPoolInfo(jc.getConstantPool());
		info.collectUsageInfo(jc);
		// In L's constructor, instruction 1 follows aload_0 and is the invokespecial of the super
		// constructor. Its pool index names the constant whose uses are checked.
		CPInstruction invoke = (CPInstruction) new InstructionList(jc.getMethods()[0].getCode().getCode()).getInstructions()[1];
		// A use path joins class, method, attribute and instruction, each with its position in its
		// list.
		assertTrue(uses(info.get(invoke.getIndex())).contains(
				"JavaClass:Method-0-<init>:Attribute-0-Code:Instruction-1-invokespecial"));
		// The InvokeDynamic's bootstrap index 0 is no pool index.
		assertFalse(info.get(0).isInUse());
		// The lambda's single bootstrap method: its method handle and each static argument must be
		// recorded as used from the BootstrapMethods attribute.
		BootstrapMethod bm = ((BootstrapMethods) jc.getAttribute(Const.ATTR_BOOTSTRAP_METHODS)).getBootstrapMethods()[0];
		assertTrue(uses(info.get(bm.getBootstrapMethodRef())).get(0).contains("BootstrapMethods"));
		for (int argument : bm.getBootstrapArguments()) {
			assertTrue(info.get(argument).isInUse());
		}
		// Usages go to the constant with the used pool index, whatever the list order.
		info.sort(Comparator.comparingInt(ConstantInfo::getIndex).reversed());
		info.collectUsageInfo(jc);
		for (ConstantInfo ci : info.getInfo()) {
			// Only the constant at the invokespecial's index may hold that use path.
			assertEquals(ci.getIndex() == invoke.getIndex(), ci.isInUse() && uses(ci).contains(
					"JavaClass:Method-0-<init>:Attribute-0-Code:Instruction-1-invokespecial"));
		}
	}

	@Test
	void duplicateSortAndEquivalence() throws Exception {
		JavaClass jc = compileLambda();
		ConstantPoolInfo info = new ConstantPoolInfo(jc.getConstantPool());
		info.collectUsageInfo(jc);
		// The copy starts out with the same recorded uses as the original.
		ConstantPoolInfo copy = info.duplicate();
		// Entries are numbered by pool index from 0, so the last position holds index size - 1,
		// which the reversed sort then confirms.
		int last = info.getSize() - 1;
		assertEquals(uses(info.get(last)), uses(copy.get(last)));
		copy.sort(Comparator.comparingInt(ConstantInfo::getIndex).reversed());
		assertEquals(last, copy.get(0).getIndex());
		// Equivalence ignores list order, so the reversed copy still matches.
		assertTrue(info.isEquivalent(copy));
		for (ConstantInfo ci : copy.getInfo()) {
			ci.parseValueString("changed"); // changes the Utf8 entries only
		}
		// After the Utf8 edits the contents differ, and the copy no longer matches.
		assertFalse(info.isEquivalent(copy));
	}

	@Test
	void updateRedundantStrings() throws Exception {
		// The class name, superclass name and interface names exist both as pool constants and as
		// strings held by the JavaClass.
		JavaClass jc = compile("p.B", "package p; public class B implements Runnable { public void run() {} }");
		// Pool index of the Utf8 holding the class's internal name, found through its
		// ConstantClass.
		int nameIndex = ((ConstantClass) jc.getConstantPool().getConstant(jc.getClassNameIndex())).getNameIndex();
		// Rewrites only that Utf8 in the pool, so the JavaClass still reports p.B until its names
		// are refreshed.
		new ConstantInfo(jc.getConstantPool(), nameIndex, jc.getConstantPool().getConstant(nameIndex)).parseValueString("p/C");
		// Re-reads the class, superclass and interface names from the pool, where they are stored
		// with slashes, giving dotted names.
		BCELTool.updateRedundantStrings(jc);
		assertEquals("p.C", jc.getClassName());
		// Names whose constants were not touched come back unchanged.
		assertEquals("java.lang.Object", jc.getSuperclassName());
		assertArrayEquals(new String[] {"java.lang.Runnable"}, jc.getInterfaceNames());
	}

	@Test
	void countingVisitor() throws Exception {
		JavaClass jc = compileA();
		// Wraps a base visitor and counts visits per node class.
		BCELCountingVisitor<BCELVisitorBase> counter = new BCELCountingVisitor<>(new BCELVisitorBase(), true);
		BCELStructureVisitor.newInstance(counter, true).visitJavaClass(jc);
		assertEquals(1, counter.getCount(JavaClass.class));
		assertEquals(jc.getMethods().length, counter.getCount(Method.class));
		// Each of A's two methods ends in one return: RETURN for the constructor and ARETURN for
		// m.
		assertEquals(jc.getMethods().length, counter.getCount(RETURN.class) + counter.getCount(ARETURN.class));
		// After pushState a second traversal adds to the current counts, doubling them, and
		// popState brings back the saved counts.
		counter.pushState();
		BCELStructureVisitor.newInstance(counter, true).visitJavaClass(jc);
		assertEquals(2 * jc.getMethods().length, counter.getCount(Method.class));
		counter.popState();
		assertEquals(jc.getMethods().length, counter.getCount(Method.class));
	}
}
