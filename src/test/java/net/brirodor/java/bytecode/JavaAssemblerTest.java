/*
 * Disassembles a compiled class to Jasmin text, assembles it back, and checks that the result
 * verifies and computes the same value under five option combinations. Each variant is loaded in
 * its own throwaway loader and its static run is called. A second test checks that an unknown
 * mnemonic is reported with its line number.
 */
package net.brirodor.java.bytecode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Round trip through JavaDisassembler and JavaAssembler (the Jasmin stand-in in stubs/), and the
 * error path of the assembler.
 */
class JavaAssemblerTest
{
	/**
	 * Sample covers constants of several widths, a loop, a dense and a sparse switch, an exception
	 * handler, an interface-typed local, and float and double literals, all of which must survive
	 * the round trip.
	 */
	private static final String SOURCE = String.join("\n",
		"public class Sample {",
		"  static final int LIMIT = 7;",
		"  static long big = 1234567890123L;",
		"  private double ratio = 2.5;",
		"  public static String run() {",
		"    Sample s = new Sample();",
		"    int[] a = new int[LIMIT];",
		"    long sum = 0;",
		"    for (int i = 0; i < a.length; i++) { a[i] = i * i; sum += a[i] + big; }",
		"    String r;",
		"    switch (a[3]) { case 8: r = \"eight\"; break; case 9: r = \"nine\"; break;",
		"      case 10: r = \"ten\"; break; default: r = \"other\"; }",
		"    switch ((int) (sum % 1000)) { case 1: r += 1; break; case 200000: r += 2; break; default: r += \"?\"; }",
		"    try { r += Integer.parseInt(\"x\" + s.ratio); } catch (NumberFormatException e) { r += \"!\"; }",
		"    CharSequence cs = r;",
		"    return r + cs.length() + \":\" + sum + \":\" + s.ratio * 3.75 + \":\" + 1e300 + \":\" + 0.1f;",
		"  }",
		"}");

	@Test
	void roundTrip(@TempDir Path dir) throws Exception
	{
		Path source = Files.writeString(dir.resolve("Sample.java"), SOURCE);
		// -g keeps line-number and local-variable tables, which the debug modes print.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-g", "-d",
			dir.toString(), source.toString()));
		byte[] original = Files.readAllBytes(dir.resolve("Sample.class"));
		// Reference result from the class as compiled.
		Object expected = run(original);
		JavaClass jc = parse(original);
		// 0 labels + debug, 1 labels + header and verbose, 2 offsets, 3 relative offsets + debug,
		// 4 labels + regenerated line numbers
		for (int mode = 0; mode < 5; mode++)
		{
			JavaDisassembler disassembler = new JavaDisassembler();
			// Debug output is on in modes 0 and 3, the only modes in range with mode % 3 == 0.
			disassembler.setDebug(mode % 3 == 0);
			disassembler.setPrintHeader(mode == 1);
			disassembler.setVerbose(mode == 1);
			disassembler.setUseLabels(mode < 2 || mode == 4);
			disassembler.setPrintOffsets(mode == 2);
			disassembler.setRelativeBranchTargetOffsets(mode == 3);
			JavaAssembler assembler = new JavaAssembler();
			assembler.setRegenerateLineInfo(mode == 4);
			String text = disassembler.getJasmin(jc);
			byte[] bytes = assembler.assemble(text);
			JavaClass back = parse(bytes);
			// Every assembled class comes out as major version 49.
			assertEquals(49, back.getMajor());
			new JavaClassVerifier().verify(back);
			// The assembly text is the failure message, so a mismatch shows what was assembled.
			assertEquals(expected, run(bytes), text);
			// Sorting the lines makes the comparison ignore order, so only the set of lines must
			// match.
			if (mode == 0)
			{
				// .line and .var come back as they were (BCEL orders the variables by slot)
				assertEquals(sorted(text), sorted(disassembler.getJasmin(back)));
			}
			if (mode == 4)
			{
				// Method 1 is run, which comes after the constructor. Its first regenerated line
				// number points into the assembly text, at the new that starts the method.
				int line = back.getMethods()[1].getLineNumberTable().getSourceLine(0);
				assertTrue(text.split("\\R")[line - 1].trim().startsWith("new"), text);
			}
		}
	}

	@Test
	void unknownInstruction()
	{
		String text = String.join("\n", ".class public Bad", ".super java/lang/Object", "",
			".method public static f()I", "  .limit stack 1", "  iconst_1", "  frobnicate 3", "  ireturn",
			".end method", "");
		JavaAssemblyException e = assertThrows(JavaAssemblyException.class, () -> new JavaAssembler().assemble(text));
		assertEquals(7, e.getLineNumber());
		assertTrue(e.getMessage().contains("frobnicate"), e.getMessage());
	}

	private static List<String> sorted(String text)
	{
		return Arrays.stream(text.split("\\R")).sorted().collect(Collectors.toList());
	}

	private static JavaClass parse(byte[] bytes) throws Exception
	{
		return new ClassParser(new ByteArrayInputStream(bytes), "Sample.class").parse();
	}

	/**
	 * Defines Sample in a fresh loader on each call, so every assembled variant can load under the
	 * same name, then invokes its static run.
	 */
	private static Object run(byte[] bytes) throws Exception
	{
		Class<?> c = new ClassLoader(JavaAssemblerTest.class.getClassLoader())
		{
			Class<?> define()
			{
				return defineClass("Sample", bytes, 0, bytes.length);
			}
		}.define();
		return c.getMethod("run").invoke(null);
	}
}
