/*
 * Stand-in for the Jasmin assembler library's jasmin.ClassFile, written for this project: no
 * package registry serves a Jasmin with the error-collecting API that JavaAssembler calls. It reads
 * Jasmin text (the documented directives and instructions) and hands the building and writing of
 * the class to BCEL's generic API. Classes are written as version 49.0, which needs no stack map
 * frames; invokedynamic is reported as an error.
 */
package jasmin;

import jas.jasError;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.ConstantValue;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.LDC2_W;
import org.apache.bcel.generic.LOOKUPSWITCH;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Select;
import org.apache.bcel.generic.TABLESWITCH;
import org.apache.bcel.generic.Type;
import org.apache.bcel.util.ByteSequence;

/**
 * Reads one class in Jasmin syntax. Errors are collected with their line and column instead of
 * being thrown; the class is built only when there are none.
 */
public class ClassFile
{
	/**
	 * A collected error; line and column are -1 when unknown.
	 */
	public static final class ErrorInfo
	{
		private final int line;
		private final int column;
		private final String message;
		private final Throwable cause;

		private ErrorInfo(int line, int column, String message, Throwable cause)
		{
			this.line = line;
			this.column = column;
			this.message = message;
			this.cause = cause;
		}

		public int getLineNumber()
		{
			return line;
		}

		public int getColumnNumber()
		{
			return column;
		}

		public Throwable getCause()
		{
			return cause;
		}

		@Override
		public String toString()
		{
			return "Error - " + message;
		}
	}

	/** A word or string of the text; a null text marks a line end. */
	private record Tok(String s, int line, int col, boolean quoted) {}

	/** Work left until a method's labels are all known. */
	private interface Fix { void run() throws jasError; }

	private static final Map<String, Integer> OPS = new HashMap<>();
	private static final Map<String, Integer> FLAGS = new HashMap<>();
	private static final Map<String, Integer> ARRAYS = new HashMap<>();

	static
	{
		for (int i = 0; i < 256; i++) OPS.put(Const.getOpcodeName(i), i);
		for (int i = 0; i < Const.ACCESS_NAMES_LENGTH; i++) FLAGS.put(Const.getAccessName(i), 1 << i);
		FLAGS.put("super", 0x20);
		FLAGS.put("bridge", 0x40);
		FLAGS.put("varargs", 0x80);
		FLAGS.put("strict", 0x800);
		for (int i = Const.T_BOOLEAN; i <= Const.T_LONG; i++) ARRAYS.put(Const.getTypeName(i), i);
	}

	private final List<ErrorInfo> errors = new ArrayList<>();
	private boolean printErrors = true;
	private ClassGen cg;

	private final ConstantPoolGen cp = new ConstantPoolGen();
	private final List<Tok> toks = new ArrayList<>();
	private int p;
	private Tok last;
	private boolean textLines;
	private String cls, sup = "java.lang.Object", src;
	private int access;
	private final List<String> ifaces = new ArrayList<>();
	private final List<Field> fields = new ArrayList<>();
	private final List<Method> methods = new ArrayList<>();

	// the method being read: its source offsets, labels (as offsets) and pending work
	private MethodGen mg;
	private InstructionList il;
	private int off, stack, locals, line;
	private final Map<String, Integer> labels = new HashMap<>();
	private final Map<Integer, InstructionHandle> at = new HashMap<>();
	private final List<Fix> fixes = new ArrayList<>();

	public void setPrintErrors(boolean printErrors)
	{
		this.printErrors = printErrors;
	}

	/**
	 * Reads the class.
	 *
	 * @param in the Jasmin text
	 * @param name source file name used when there is no .source directive, may be null
	 * @param numberLines when true each instruction's line number is its line in the text, and
	 *        .line directives are ignored
	 */
	public void readJasmin(Reader in, String name, boolean numberLines) throws IOException, jasError
	{
		StringBuilder text = new StringBuilder();
		char[] buf = new char[8192];
		for (int n; (n = in.read(buf)) > 0;) text.append(buf, 0, n);
		textLines = numberLines;
		src = name;
		tokenize(text.toString());
		while (p < toks.size())
		{
			if (toks.get(p).s == null)
			{
				p++;
				continue;
			}
			try
			{
				statement();
			}
			catch (jasError | RuntimeException e)
			{
				add(last, e);
				while (p < toks.size() && toks.get(p++).s != null) { /* skip the rest of the line */ }
			}
		}
		if (mg != null) add(last, "missing .end method", null);
		if (cls == null) throw new jasError("missing .class or .interface directive", false);
		if (errors.isEmpty())
		{
			cg = new ClassGen(cls, sup, src, access, ifaces.toArray(new String[0]), cp);
			cg.setMajor(49);
			cg.setMinor(0);
			fields.forEach(cg::addField);
			methods.forEach(cg::addMethod);
		}
	}

	/**
	 * Adds an error, at the position being read when numTag is set.
	 */
	public void report_error(String message, boolean numTag, Throwable cause)
	{
		add(numTag ? last : null, message, cause);
	}

	public void report_error(String message, Throwable cause)
	{
		add(null, message, cause);
	}

	public int errorCount()
	{
		return errors.size();
	}

	public ErrorInfo[] getErrors()
	{
		return errors.toArray(new ErrorInfo[0]);
	}

	public void write(OutputStream out) throws IOException, jasError
	{
		if (cg == null) throw new jasError("no class has been read", false);
		cg.getJavaClass().dump(out);
	}

	private void add(Tok t, Throwable e)
	{
		add(t, e.getMessage() == null ? e.toString() : e.getMessage(), e);
	}

	private void add(Tok t, String message, Throwable cause)
	{
		ErrorInfo info = new ErrorInfo(t == null ? -1 : t.line, t == null ? -1 : t.col, message, cause);
		errors.add(info);
		if (printErrors) System.err.println((t == null ? "" : t.line + ":" + t.col + ": ") + info);
	}

	private jasError fail(Tok t, String message)
	{
		last = t;
		return new jasError(message, true);
	}

	// ---- tokens

	private void tokenize(String text)
	{
		String[] lines = text.split("\r\n|\r|\n", -1);
		for (int n = 1; n <= lines.length; n++)
		{
			String l = lines[n - 1];
			int i = 0, len = l.length();
			while (true)
			{
				while (i < len && Character.isWhitespace(l.charAt(i))) i++;
				if (i >= len || l.charAt(i) == ';') break;
				int start = i;
				char c = l.charAt(i);
				if (c == '"')
				{
					StringBuilder b = new StringBuilder();
					for (i++; i < len && (c = l.charAt(i)) != '"'; i++)
					{
						if (c == '\\' && i + 1 < len)
						{
							c = l.charAt(++i);
							int k = "btnfr".indexOf(c);
							if (k >= 0) c = "\b\t\n\f\r".charAt(k);
							else if (c == 'u' && i + 4 < len)
							{
								try
								{
									c = (char) Integer.parseInt(l.substring(i + 1, i + 5), 16);
									i += 4;
								}
								catch (NumberFormatException e)
								{
									add(new Tok(null, n, i, false), "bad \\u escape", e);
								}
							}
						}
						b.append(c);
					}
					if (i++ >= len) add(new Tok(null, n, start + 1, false), "unterminated string", null);
					toks.add(new Tok(b.toString(), n, start + 1, true));
				}
				else
				{
					i++;
					while (c != ':' && i < len && !Character.isWhitespace(l.charAt(i)) && l.charAt(i) != ':') i++;
					toks.add(new Tok(l.substring(start, i), n, start + 1, false));
				}
			}
			toks.add(new Tok(null, n, len + 1, false));
		}
	}

	private Tok next() throws jasError
	{
		Tok t = toks.get(p);
		if (t.s == null) throw fail(t, "unexpected end of line");
		p++;
		return last = t;
	}

	private boolean atEol()
	{
		return toks.get(p).s == null;
	}

	private void expect(String word) throws jasError
	{
		Tok t = next();
		if (!word(t, word)) throw fail(t, "expected '" + word + "' instead of '" + t.s + "'");
	}

	private static boolean word(Tok t, String word)
	{
		return !t.quoted && word.equals(t.s);
	}

	private List<Tok> rest() throws jasError
	{
		List<Tok> words = new ArrayList<>();
		while (!atEol()) words.add(next());
		return words;
	}

	private long num(Tok t) throws jasError
	{
		String s = t.s.startsWith("+") ? t.s.substring(1) : t.s;
		try
		{
			boolean neg = s.startsWith("-");
			String h = neg ? s.substring(1) : s;
			if (h.startsWith("0x") || h.startsWith("0X"))
			{
				long v = Long.parseUnsignedLong(h.substring(2), 16);
				return neg ? -v : v;
			}
			return Long.parseLong(s);
		}
		catch (NumberFormatException e)
		{
			throw fail(t, "bad number '" + t.s + "'");
		}
	}

	private int num(Tok t, int min, int max) throws jasError
	{
		long v = num(t);
		if (v < min || v > max) throw fail(t, "number out of range: " + t.s);
		return (int) v;
	}

	private static String dotted(String name)
	{
		return name.replace('/', '.');
	}

	private int flags(List<Tok> words) throws jasError
	{
		int flags = 0;
		for (Tok t : words)
		{
			Integer f = FLAGS.get(t.s);
			if (f == null) throw fail(t, "unknown access keyword '" + t.s + "'");
			flags |= f;
		}
		return flags;
	}

	// ---- statements

	private void statement() throws jasError
	{
		Tok t = next();
		if (!t.quoted && word(toks.get(p), ":"))
		{
			p++;
			inMethod(t);
			if (labels.put(t.s, off) != null) throw fail(t, "label " + t.s + " defined twice");
			return;
		}
		if (t.s.startsWith(".") && !t.quoted) directive(t);
		else instruction(t);
		if (!atEol()) throw fail(toks.get(p), "unexpected '" + toks.get(p).s + "'");
		p++;
	}

	private void inMethod(Tok t) throws jasError
	{
		if (mg == null) throw fail(t, t.s + " outside of a method");
	}

	private void directive(Tok t) throws jasError
	{
		switch (t.s)
		{
			case ".source" -> src = next().s;
			case ".class", ".interface" ->
			{
				List<Tok> words = rest();
				if (words.isEmpty()) throw fail(t, "missing class name");
				cls = dotted(words.remove(words.size() - 1).s);
				access = flags(words) | (t.s.equals(".class") ? Const.ACC_SUPER : Const.ACC_INTERFACE | Const.ACC_ABSTRACT);
			}
			case ".super" -> sup = dotted(next().s);
			case ".implements" -> ifaces.add(dotted(next().s));
			case ".field" -> field(t);
			case ".method" -> method(t);
			case ".end" ->
			{
				inMethod(t);
				expect("method");
				endMethod();
			}
			default -> methodDirective(t);
		}
	}

	private void field(Tok t) throws jasError
	{
		List<Tok> words = rest();
		Tok value = null;
		int n = words.size();
		if (n > 1 && word(words.get(n - 2), "="))
		{
			value = words.get(n - 1);
			n -= 2;
		}
		if (n < 2) throw fail(t, "expected .field <access> <name> <descriptor> [= <value>]");
		String desc = words.get(n - 1).s;
		FieldGen fg = new FieldGen(flags(words.subList(0, n - 2)), Type.getType(desc), words.get(n - 2).s, cp);
		if (value != null)
		{
			char k = desc.charAt(0);
			fg.addAttribute(new ConstantValue(cp.addUtf8("ConstantValue"), 2,
				constant(value, "JFD".indexOf(k) >= 0 ? k : k == 'L' ? 'S' : 'I'), cp.getConstantPool()));
		}
		fields.add(fg.getField());
	}

	private void method(Tok t) throws jasError
	{
		if (mg != null) throw fail(t, "missing .end method");
		List<Tok> words = rest();
		if (words.isEmpty()) throw fail(t, "missing method name");
		String name = words.remove(words.size() - 1).s;
		if (name.startsWith("(") && !words.isEmpty()) name = words.remove(words.size() - 1).s + name;
		int par = name.indexOf('(');
		if (par <= 0) throw fail(last, "expected <name><descriptor>");
		String desc = name.substring(par);
		int flags = flags(words);
		il = (flags & (Const.ACC_ABSTRACT | Const.ACC_NATIVE)) == 0 ? new InstructionList() : null;
		mg = new MethodGen(flags, Type.getReturnType(desc), Type.getArgumentTypes(desc), null, name.substring(0, par),
			cls, il, cp);
		mg.removeLocalVariables();
		off = 0;
		stack = locals = line = -1;
		labels.clear();
		at.clear();
		fixes.clear();
	}

	private void methodDirective(Tok t) throws jasError
	{
		switch (t.s)
		{
			case ".limit", ".throws", ".catch", ".line", ".var" -> inMethod(t);
			// Any directive not handled here or in directive fails as unknown, so directives that
			// Jasmin 2 reads, such as .bytecode for the class file version, are reported as errors
			// in this stub rather than accepted.
			default -> throw fail(t, "unknown directive '" + t.s + "'");
		}
		final MethodGen m = mg;
		switch (t.s)
		{
			case ".limit" ->
			{
				Tok what = next();
				int n = num(next(), 0, 65535);
				if (what.s.equals("stack")) stack = n;
				else if (what.s.equals("locals")) locals = n;
				else throw fail(what, "expected stack or locals");
			}
			case ".throws" -> m.addException(dotted(next().s));
			case ".line" ->
			{
				int n = num(next(), 0, 65535);
				if (!textLines) line = n;
			}
			case ".catch" ->
			{
				String type = next().s;
				expect("from");
				Tok from = next();
				expect("to");
				Tok to = next();
				expect("using");
				Tok using = next();
				fixes.add(() -> m.addExceptionHandler(target(from, 0), endOf(to), target(using, 0),
					type.equals("all") ? null : ObjectType.getInstance(dotted(type))));
			}
			default ->
			{
				int slot = num(next(), 0, 65535);
				expect("is");
				String name = next().s;
				Type type = Type.getType(next().s);
				expect("from");
				Tok from = next();
				expect("to");
				Tok to = next();
				fixes.add(() -> {
					// BCEL's end of a variable is the first instruction after it, or the last one
					// with "live to end"
					InstructionHandle end = position(to, 0);
					m.addLocalVariable(name, type, slot, target(from, 0), end == null ? il.getEnd() : end)
						.setLiveToEnd(end == null);
				});
			}
		}
	}

	private void endMethod()
	{
		for (Fix f : fixes)
		{
			try
			{
				f.run();
			}
			catch (jasError | RuntimeException e)
			{
				add(last, e);
			}
		}
		if (errors.isEmpty())
		{
			if (il != null)
			{
				if (stack < 0) mg.setMaxStack();
				else mg.setMaxStack(stack);
				if (locals < 0) mg.setMaxLocals();
				else mg.setMaxLocals(locals);
			}
			methods.add(mg.getMethod());
		}
		mg = null;
	}

	/**
	 * The instruction at a label, an absolute offset or an offset $+n / $-n from base.
	 */
	private InstructionHandle target(Tok t, int base) throws jasError
	{
		InstructionHandle h = position(t, base);
		if (h == null) throw fail(t, "no instruction at " + t.s);
		return h;
	}

	/** Like target, but null for the end of the code. */
	private InstructionHandle position(Tok t, int base) throws jasError
	{
		Integer o = labels.get(t.s);
		if (o == null && t.s.startsWith("$")) o = base + num(new Tok(t.s.substring(1), t.line, t.col, false), -65536, 65535);
		else if (o == null && t.s.matches("\\d+")) o = num(t, 0, 65535);
		if (o == null) throw fail(t, "undefined label " + t.s);
		InstructionHandle h = at.get(o);
		if (h == null && o != off) throw fail(t, "no instruction at offset " + o);
		return h;
	}

	/** The last instruction before an exclusive end, for BCEL's end of an exception handler. */
	private InstructionHandle endOf(Tok t) throws jasError
	{
		InstructionHandle h = position(t, 0);
		h = h == null ? il.getEnd() : h.getPrev();
		if (h == null) throw fail(t, "empty range");
		return h;
	}

	/**
	 * The pool index of a constant; kind I int, J long, F float, D double, S string, C class.
	 */
	private int constant(Tok t, char kind) throws jasError
	{
		if (t.quoted != (kind == 'S')) throw fail(t, "constant of the wrong kind: " + t.s);
		try
		{
			return switch (kind)
			{
				case 'S' -> cp.addString(t.s);
				case 'C' -> cp.addClass(t.s);
				case 'J' -> cp.addLong(num(t));
				case 'F' -> cp.addFloat(Float.parseFloat(t.s));
				case 'D' -> cp.addDouble(Double.parseDouble(t.s));
				default -> cp.addInteger(num(t, Integer.MIN_VALUE, Integer.MAX_VALUE));
			};
		}
		catch (NumberFormatException e)
		{
			throw fail(t, "bad number '" + t.s + "'");
		}
	}

	private static Instruction read(int... bytes) throws jasError
	{
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
		try
		{
			return Instruction.readInstruction(new ByteSequence(b));
		}
		catch (IOException e)
		{
			throw new jasError(e.toString(), true);
		}
	}

	private void instruction(Tok t) throws jasError
	{
		Integer o = t.quoted ? null : OPS.get(t.s);
		if (o == null) throw fail(t, "unknown instruction '" + t.s + "'");
		inMethod(t);
		if (il == null) throw fail(t, "instruction in a method without code");
		int op = o, size = -1;
		List<Tok> targets = new ArrayList<>();
		Instruction ins;
		if (op == Const.LDC || op == Const.LDC_W || op == Const.LDC2_W)
		{
			Tok c = next();
			boolean two = op == Const.LDC2_W;
			char kind = c.quoted ? 'S'
				: c.s.matches("[-+]?(\\d[^xX]*[.eE].*|NaN|Infinity)") ? two ? 'D' : 'F'
				: c.s.matches("[-+]?\\d.*") ? two ? 'J' : 'I' : 'C';
			int k = constant(c, kind);
			ins = two ? new LDC2_W(k) : new LDC(k);
			size = op == Const.LDC ? 2 : 3;
		}
		else if (op == Const.BIPUSH) ins = read(op, num(next(), -128, 127));
		else if (op == Const.SIPUSH)
		{
			int v = num(next(), -32768, 32767);
			ins = read(op, v >> 8, v);
		}
		else if (op >= Const.ILOAD && op <= Const.ALOAD || op >= Const.ISTORE && op <= Const.ASTORE || op == Const.RET)
		{
			int n = num(next(), 0, 65535);
			ins = n > 255 ? read(Const.WIDE, op, n >> 8, n) : read(op, n);
		}
		else if (op == Const.IINC)
		{
			int n = num(next(), 0, 65535), c = num(next(), -32768, 32767);
			ins = n > 255 || c < -128 || c > 127 ? read(Const.WIDE, op, n >> 8, n, c >> 8, c) : read(op, n, c);
		}
		else if (op >= Const.IFEQ && op <= Const.JSR || op >= Const.IFNULL && op <= Const.JSR_W)
		{
			ins = read(op, 0, 0, 0, 0);
			targets.add(next());
		}
		else if (op == Const.TABLESWITCH || op == Const.LOOKUPSWITCH)
		{
			boolean table = op == Const.TABLESWITCH;
			int low = table ? num(next(), Integer.MIN_VALUE, Integer.MAX_VALUE) : 0;
			Tok high = table && !atEol() ? next() : null;
			List<Integer> keys = new ArrayList<>();
			while (true)
			{
				while (atEol())
				{
					if (++p >= toks.size()) throw fail(t, "switch without default");
				}
				Tok k = next();
				boolean def = k.s.equals("default");
				if (def || !table || word(toks.get(p), ":"))
				{
					expect(":");
					if (!def) keys.add(table ? low + keys.size() : num(k, Integer.MIN_VALUE, Integer.MAX_VALUE));
					targets.add(next());
					if (def) break;
				}
				else
				{
					keys.add(low + keys.size());
					targets.add(k);
				}
			}
			int n = keys.size();
			if (high != null && num(high) != low + (long) n - 1) throw fail(high, "tableswitch has " + n + " targets");
			int[] match = keys.stream().mapToInt(Integer::intValue).toArray();
			InstructionHandle[] handles = new InstructionHandle[n];
			ins = table ? new TABLESWITCH(match, handles, null) : new LOOKUPSWITCH(match, handles, null);
			size = 1 + 3 - off % 4 + (table ? 12 + 4 * n : 8 + 8 * n);
		}
		else if (op >= Const.GETSTATIC && op <= Const.INVOKEINTERFACE)
		{
			Tok r = next();
			String s = r.s, desc;
			int par = s.indexOf('(');
			if (par < 0) desc = next().s;
			else
			{
				desc = s.substring(par);
				s = s.substring(0, par);
			}
			int slash = s.lastIndexOf('/');
			if (slash <= 0) throw fail(r, "expected <class>/<name>");
			String c = s.substring(0, slash), name = s.substring(slash + 1);
			int k = op <= Const.PUTFIELD ? cp.addFieldref(c, name, desc)
				: op == Const.INVOKEINTERFACE ? cp.addInterfaceMethodref(c, name, desc) : cp.addMethodref(c, name, desc);
			int count = 1;
			if (op == Const.INVOKEINTERFACE)
			{
				for (Type a : Type.getArgumentTypes(desc)) count += a.getSize();
				if (!atEol()) count = num(next(), 1, 255);
			}
			ins = read(op, k >> 8, k, count, 0);
		}
		else if (op == Const.INVOKEDYNAMIC) throw fail(t, "invokedynamic is not supported");
		else if (op == Const.NEW || op == Const.ANEWARRAY || op == Const.CHECKCAST || op == Const.INSTANCEOF
			|| op == Const.MULTIANEWARRAY)
		{
			int k = cp.addClass(next().s);
			ins = read(op, k >> 8, k, op == Const.MULTIANEWARRAY ? num(next(), 1, 255) : 0);
		}
		else if (op == Const.NEWARRAY)
		{
			Tok a = next();
			Integer type = ARRAYS.get(a.s);
			if (type == null) throw fail(a, "unknown array type '" + a.s + "'");
			ins = read(op, type);
		}
		else if (Const.getNoOfOperands(op) == 0) ins = read(op);
		else throw fail(t, "unsupported instruction '" + t.s + "'");

		InstructionHandle ih = ins instanceof BranchInstruction ? il.append((BranchInstruction) ins) : il.append(ins);
		at.put(off, ih);
		if (textLines) mg.addLineNumber(ih, t.line);
		else if (line >= 0) mg.addLineNumber(ih, line);
		line = -1;
		int base = off;
		off += size < 0 ? ins.getLength() : size;
		if (!targets.isEmpty())
		{
			BranchInstruction branch = (BranchInstruction) ins;
			fixes.add(() -> {
				int n = targets.size() - 1;
				for (int i = 0; i < n; i++) ((Select) branch).setTarget(i, target(targets.get(i), base));
				branch.setTarget(target(targets.get(n), base));
			});
		}
	}
}
