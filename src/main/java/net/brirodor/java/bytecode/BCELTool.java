package net.brirodor.java.bytecode;

import net.brirodor.util.Logger;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantString;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.SourceFile;
import org.apache.bcel.classfile.Utility;

/**
 * Static helpers for reading names and strings out of a BCEL constant pool.
 */
public final class BCELTool {
	
	private static final Logger logger = Logger.getLogger(BCELTool.class);
	
	
	//*****************************************************************************************************************
	// Constructors
	//*****************************************************************************************************************
	
	
	private BCELTool() {
		// no instances needed
	}
	
	
	//*****************************************************************************************************************
	// Convenience methods
	//*****************************************************************************************************************
	
	
	/**
	 * Converts a class name to a compact readable format.
	 * @param className the name to "compactify"
	 * @param packageNameToOmit if this package name is detected at the beginning of
	 *			<CODE>className</CODE>, it will be removed; specify <CODE>null</CODE>
	 *			to omit this compactification
	 * @return the converted name
	 */
	public static String compactClassName(String className, String packageNameToOmit) {
		// Slashes become dots and a leading "java.lang." is dropped, so "java/lang/String" becomes
		// "String". The given package is only stripped in a second pass.
		String compactName = Utility.compactClassName(className, true);
		return packageNameToOmit == null ? compactName : Utility.compactClassName(compactName, packageNameToOmit, true);
	}
	
	public static String resolveJavaString(ConstantPool pool, int index) {
		String s = resolveString(pool, index);
		// Internal names use '/' between packages, so "java/util/List" becomes "java.util.List". A
		// null result passes through as null.
		return s == null ? null : s.replace('/', '.');
	}
	
	/**
	 * Class and String entries are followed to the Utf8 entry they point at. Other tags log a
	 * warning and return the pool's text form. An empty slot returns null.
	 */
	public static String resolveString(ConstantPool pool, int index) {
		Constant c = pool.getConstant(index);
		if (c == null) {
			return null;
		}
		
		switch (c.getTag()) {
			
			case Const.CONSTANT_Class:
				return resolveString(pool, ((ConstantClass) c).getNameIndex());
			
			case Const.CONSTANT_String:
				return resolveString(pool, ((ConstantString) c).getStringIndex());
			
			case Const.CONSTANT_Utf8:
				return ((ConstantUtf8) c).getBytes();
			
			default:
				logger.warn("resolving non-string constant: " + c);
				logger.warn("=> falling back to its toString() content ...");
				return pool.constantToString(c);
			
		}
	}
	
	/**
	 * Updates any redundant strings in the passed class definition (such
	 * as "class name" or "source file name") according to their usage in
	 * the class's constant pool.
	 * @param javaClass the class definition to update in-place
	 */
	public static void updateRedundantStrings(JavaClass javaClass) {
		ConstantPool pool = javaClass.getConstantPool();
		
		// class name, in the dotted form that the class object holds
		javaClass.setClassName(resolveJavaString(pool, javaClass.getClassNameIndex()));
		// A superclass index of 0, which java.lang.Object has, names no class: the name is kept.
		if (javaClass.getSuperclassNameIndex() != 0) {
			javaClass.setSuperclassName(resolveJavaString(pool, javaClass.getSuperclassNameIndex()));
		}
		
		// interface names
		int[] indices = javaClass.getInterfaceIndices();
		String[] names = new String[indices.length];
		for (int i = 0; i < indices.length; i++) {
			names[i] = resolveJavaString(pool, indices[i]);
		}
		javaClass.setInterfaceNames(names);
		
		// source file name
		for (Attribute attribute : javaClass.getAttributes()) {
			if (attribute instanceof SourceFile) {
				javaClass.setSourceFileName(resolveString(pool, ((SourceFile) attribute).getSourceFileIndex()));
				break;
			}
		}
	}
	
}
