/*
 * Compiles a one-method class before each test and checks JavaDisassembler's Jasmin text by
 * substring and multiline regex. It first uses the default settings, then turns labels off,
 * enables relative offsets, and enables debug output.
 */
package net.brirodor.java.bytecode;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaDisassemblerTest {

	@TempDir
	Path dir;

	/**
	 * Parsed again for each test by compile.
	 */
	private JavaClass sample;

	@BeforeEach
	void compile() throws Exception {
		Path file = this.dir.resolve("Sample.java");
		Files.writeString(file, "public class Sample {\n"
			+ "\tpublic static final int VALUE = 42;\n"
			+ "\tpublic int sum(int n) {\n"
			+ "\t\tint s = 0;\n"
			+ "\t\tfor (int i = 0; i < n; i++) { s += i; }\n"
			+ "\t\ttry { return s / n; } catch (ArithmeticException e) { return -1; }\n"
			+ "\t}\n}\n");
		// Without -g, javac still writes line numbers by default, and the debug option prints
		// them.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
			"--release", "8", "-d", this.dir.toString(), file.toString()));
		this.sample = new ClassParser(this.dir.resolve("Sample.class").toString()).parse();
	}

	private String jasmin(Consumer<JavaDisassembler> settings) {
		JavaDisassembler disassembler = new JavaDisassembler();
		settings.accept(disassembler);
		return disassembler.getJasmin(this.sample);
	}

	/**
	 * MULTILINE lets ^ and $ match at each line, so patterns can anchor on single lines of the
	 * output.
	 */
	private static boolean finds(String regex, String text) {
		return Pattern.compile(regex, Pattern.MULTILINE).matcher(text).find();
	}

	@Test
	void defaultOutput() {
		String text = jasmin(disassembler -> { });
		assertAll(
			() -> assertTrue(text.contains(".class public super Sample"), text),
			() -> assertTrue(text.contains(".super java/lang/Object"), text),
			() -> assertTrue(text.contains(".field public static final VALUE I = 42"), text),
			() -> assertTrue(finds("^\\.method public sum\\(I\\)I\\R\\s+\\.limit stack \\d+\\R\\s+\\.limit locals 4", text), text),
			() -> assertTrue(finds("if_icmpge (L\\d+)[\\s\\S]*^\\1:", text), text),
			() -> assertTrue(finds("\\.catch java/lang/ArithmeticException from L\\d+ to L\\d+ using L\\d+", text), text),
			() -> assertFalse(text.contains(".line"), text));
	}

	@Test
	void options() {
		// Without labels, branch targets and catch ranges are absolute bytecode offsets.
		String offsets = jasmin(disassembler -> disassembler.setUseLabels(false));
		// With relative offsets, targets are written as $+n forward or $-n backward: the loop's
		// exit test jumps forward and its goto jumps back.
		String relative = jasmin(disassembler -> {
			disassembler.setUseLabels(false);
			disassembler.setRelativeBranchTargetOffsets(true);
		});
		String debug = jasmin(disassembler -> disassembler.setDebug(true));
		assertAll(
			() -> assertTrue(finds("goto \\d+$", offsets), offsets),
			() -> assertTrue(finds("\\.catch java/lang/ArithmeticException from \\d+ to \\d+ using \\d+", offsets), offsets),
			() -> assertFalse(finds("L\\d+", offsets), offsets),
			() -> assertTrue(finds("if_icmpge \\$\\+\\d+", relative), relative),
			() -> assertTrue(finds("goto \\$-\\d+", relative), relative),
			() -> assertTrue(finds("^\\s+\\.line 5$", debug), debug));
	}

}
