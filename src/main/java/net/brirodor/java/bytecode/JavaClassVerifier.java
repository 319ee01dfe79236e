package net.brirodor.java.bytecode;

import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;

import net.brirodor.util.Logger;

import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Utility;
import org.apache.bcel.generic.ClassGen;

/**
 * Verify a Java class. The actual verification will be done by loading the class
 * with a specialized class loader.
 */
public class JavaClassVerifier
{	
    private static final Logger LOG = Logger.getLogger(JavaClassVerifier.class);

    
	/**
	 * Verify a Java class.
	 * 
	 * @param jc Java class
	 * @throws JavaClassVerificationException issues found during verification
	 */
	public final void verify(JavaClass jc) throws JavaClassVerificationException
	{
		LOG.debug("encoding class to bytecode ...");
		// The class is encoded in its current state, so later edits to jc are not verified.
		final byte[] classBytes = jc.getBytes();

		/* determine class name and super class name */
		LOG.debug("determining class name and super class ...");
		final ConstantPool constantPool = jc.getConstantPool();
		final String className = BCELTool.resolveJavaString(constantPool, jc.getClassNameIndex());
		final String superClassName = BCELTool.resolveJavaString(constantPool, jc.getSuperclassNameIndex());
		if (LOG.isDebugEnabled())
		{
			LOG.debug("- class name:  " + className);
			LOG.debug("- super class: " + superClassName);
		}

		/* specialized class loader taking care of loading and linking the class */
		final ClassLoader cl = AccessController.doPrivileged(new PrivilegedAction<VerifyingClassLoader>()
				{ 
					@Override public VerifyingClassLoader run() { 
						return new VerifyingClassLoader(superClassName, className, classBytes);
					} 
				});

		try
		{
			LOG.debug("attempting to load class ...");
			// Loading defines the class, which makes the JVM parse it and load its superclass and
			// interfaces through this loader. Loading alone does not verify the code; reading the
			// declared methods makes the JVM link the class, and linking verifies it.
			cl.loadClass(className).getDeclaredMethods();
			LOG.debug("successfully loaded class.");
		}
		catch (Throwable e)
		{
			if (LOG.isDebugEnabled()) { LOG.debug("could not load class: " + e); }
			
			// Throwable is caught because format and verification failures are Errors, such as
			// ClassFormatError or VerifyError, not Exceptions. The message may be null.
			throw new JavaClassVerificationException(e.getMessage(), e);
		}
	}

    /**
     * Class loader that defines the custom class from its byte code, delegates classes
     * whose names start with <tt>java</tt> to <tt>super.findClass()</tt> and generates
     * dummy byte code for any other referenced class: an abstract class for the super
     * class, an interface otherwise.
     */
    private static final class VerifyingClassLoader extends ClassLoader
    {
		/**
		 * Name of the super class.
		 */
		private final String superClassName;

		/**
		 * Name of the custom class.
		 */
		private final String className;

		/**
		 * Byte code of the custom class.
		 */
		private final byte[] classBytes;


		/**
		 * Constructor.
		 *
		 * @param superClassName name of the super class (of the custom class)
		 * @param className name of the custom class
		 * @param classBytes byte code of the custom class
		 */
		public VerifyingClassLoader(String superClassName, String className, byte[] classBytes)
		{
			this.superClassName = superClassName;
			this.className = className;
			this.classBytes = classBytes;
		}

		/**
		 * Find and load the custom class (found in case the names match) or any
		 * <tt>java*</tt> class by super call to {@link ClassLoader#findClass(String)}. Else 
		 * a dummy interface or abstract class will be generated to help complete loading
		 * of the custom class.
		 * 
		 * @param name name of the class to find
		 * @throws ClassNotFoundException in case the class cannot be found
		 */
		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException
		{
			if (LOG.isDebugEnabled()) { LOG.debug("- searching class " + name); }

			if (className.equals(name))
			{
				LOG.debug("  => using custom byte code");
				return defineClass(name, classBytes, 0, classBytes.length);
			}
			else
			{
				// Any name starting with "java", javax included, goes to ClassLoader.findClass.
				// That method only throws ClassNotFoundException. Such classes normally resolve
				// through the parent before findClass is reached.
				if (name.startsWith("java"))
				{
					return super.findClass(name);
				}
				else
				{
					// The superclass becomes an empty public abstract class and every other
					// referenced type an empty public interface, both extending Object.
					final boolean bIsInterface = !(name.equals(superClassName));
					int nModifiers = Modifier.PUBLIC | Modifier.ABSTRACT; 
					if (bIsInterface)
					{
						nModifiers |= Modifier.INTERFACE;
					}
					
					if (LOG.isDebugEnabled()) { LOG.debug("  => generating dynamic " + (bIsInterface ? "interface" : "class") + " byte code on the fly"); }
					if (LOG.isDebugEnabled()) { LOG.debug("    => " + Utility.accessToString(nModifiers, false)); }
					
					/* dummy implementation for a class referenced by the custom class */
					byte[] dummyBytes = new ClassGen(name, Object.class.getName(), null, nModifiers, null)
										.getJavaClass().getBytes();
					// loadClass checks already loaded classes first, so each dummy is defined only
					// once per loader.
					return defineClass(name, dummyBytes, 0, dummyBytes.length);
				}
			}
		}

		/**
		 * Both overrides only add debug logging; delegation is unchanged.
		 */
		@Override
		public Class<?> loadClass(String name) throws ClassNotFoundException
		{
			if (LOG.isDebugEnabled()) { LOG.debug("- loading class " + name); }
			return super.loadClass(name);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
		{
			if (LOG.isDebugEnabled()) { LOG.debug("- resolving class " + name); }
			return super.loadClass(name, resolve);
		}
    }
}
