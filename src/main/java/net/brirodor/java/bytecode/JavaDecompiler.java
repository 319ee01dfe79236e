/*
 * Renders a BCEL JavaClass as text in two forms. getJavaAbstract builds a Java-like skeleton: the
 * package, the declaration header, the fields with any constant values, and method declarations
 * with throws clauses but no bodies. getDependencies builds a sorted list of the other classes the
 * class refers to. It gathers them from Class and NameAndType constants, Signature attributes, and
 * method and field descriptors. Every raw name goes through toDependencyName, which strips array
 * and descriptor wrapping and drops primitives. Both methods read the shared eol and indent
 * settings and need no particular call order.
 */
package net.brirodor.java.bytecode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.EOL;
import net.brirodor.util.JavaTool;
import net.brirodor.util.Logger;
import net.brirodor.util.StringTool;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.ClassFormatException;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantValue;
import org.apache.bcel.classfile.ExceptionTable;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.Signature;
import org.apache.bcel.classfile.Utility;

/**
 *
 * {@link JavaDecompiler} is a decompiler of a {@link JavaClass} instance. It
 * creates "close" a Java source from a {@link JavaClass} instance.
 *
 */
public class JavaDecompiler
{
   private static final Logger          logger         = Logger.getLogger(JavaDecompiler.class);

   /**
    * Descriptor letters of the primitive types; toDependencyName uses them to spot the element
    * type of primitive arrays such as "[I".
    */
   private static final String          primitiveCodes = "ZBCDFIJSV";

   /**
    * Source names that toDependencyName discards once a descriptor is unwrapped; the static block
    * copies them into primitiveTypeSet for constant-time lookups.
    */
   private static final String[]        primitiveTypeNames =
         new String[] {"boolean", "byte", "char", "double", "float", "int", "long", "short", "void"};

   private static final Set<String>     primitiveTypeSet = new HashSet<String>();
   static
   {
      for (String typeName: primitiveTypeNames)
      {
         primitiveTypeSet.add(typeName);
      }
   }

   /**
    * Line delimiter and nesting unit used by both report methods; the constructor and setters
    * check them with ArgumentTool.
    */
   private EOL                          eol;
   private String                       indent;

   public JavaDecompiler()
   {
      // Defaults to the system line end and a two-space indent.
      this(EOL.getSystemEOL(), "  ");
   }

   public JavaDecompiler(EOL pEOL, String pIndent)
   {
      this.eol = ArgumentTool.nonNullArgument(pEOL, "pEOL");
      this.indent = ArgumentTool.nonEmptyString(pIndent, "pIndent");
   }

   public final EOL getEOL()
   {
      return this.eol;
   }

   public final void setEOL(EOL pEOL)
   {
      this.eol = ArgumentTool.nonNullArgument(pEOL, "pEOL");
   }

   public final String getIndent()
   {
      return this.indent;
   }
   public final void setIndent(String pIndent)
   {
      this.indent = ArgumentTool.nonEmptyString(pIndent, "pIndent");
   }

   public final String getJavaAbstract(final JavaClass pJavaClass)
      throws ClassFormatException
   {
      StringBuilder output = new StringBuilder();
      final String newLine = this.eol.getDelimiter();

      // reconsitute the source
      final ConstantPool constantPool = pJavaClass.getConstantPool();
      // No same-package prefix is passed here because the package is not known yet; it is derived
      // from this name in the next line.
      final String thisName = resolveClassName(constantPool, pJavaClass.getClassNameIndex(), null);
      final String packageName = JavaTool.getPackageName(thisName);
      final boolean hasPackage = (packageName != null) && (! packageName.isEmpty());
      final String packagePrefix = hasPackage ? packageName +"." : null;
      // For "a.b.Foo" the prefix is "a.b." and the simple name is "Foo"; without a package the
      // prefix stays null and the full name is used.
      final String simpleName = hasPackage ? thisName.substring(packagePrefix.length()) : thisName;

      final int accessFlags = pJavaClass.getAccessFlags();
      final boolean isEnum = (accessFlags & Constants.ACC_ENUM) != 0;
      final boolean isInterface = ((accessFlags & Constants.ACC_INTERFACE) != 0);
      // The true flag asks BCEL for class-level flag names rather than method-level ones.
      String access = Utility.accessToString(accessFlags, true);
      // Interfaces carry the abstract flag, so it is removed; this can leave a double or edge
      // space, which the next step collapses and trims.
      if (isInterface && access.contains("abstract"))
      {
         access = access.replace("abstract", "");
      }
      access = access.replaceAll("  ", " ").trim();

      if (hasPackage)
      {
         output.append("package ").
            append(packageName).
            append(";").
            append(newLine);
      }

      // Enums get neither keyword; other classes get "class ".
      output.append(access).
         append(access.isEmpty() ? "" : " ").
         append(isInterface ? "interface " :
                (isEnum ? "" :
                 "class ")).
         append(simpleName).
         append(newLine);
      final String superName = resolveClassName(constantPool, pJavaClass.getSuperclassNameIndex(), packagePrefix);
      final int[] interfaceIndices = pJavaClass.getInterfaceIndices();
      final boolean hasInterfaces = interfaceIndices.length > 0;
      // The extends line is printed only when the resolved superclass name is not the text
      // "Object".
      if (!Object.class.getSimpleName().equals(superName))
      {
         output.append(this.indent).
            append("extends ").
            append(hasInterfaces ? "   " : "").
            append(superName).
            append(newLine);
      }
      if (hasInterfaces)
      {
         // Interfaces extend other interfaces, and classes implement them; the continuation
         // prefixes are blanks of the same width (8 and 11 characters), so names align. Every name
         // but the last is followed by a comma.
         final String firstPrefix =  isInterface ? "extends " : "implements ";
         final String nextPrefix =   isInterface ? "        " : "           ";
         for (int index = 0; index < interfaceIndices.length; index++)
         {
            final boolean firstIteration = (index == 0);
            final boolean lastIteration = (index == interfaceIndices.length -1);
            final String interfaceName = resolveClassName(constantPool, interfaceIndices[index], packagePrefix);
            output.append(this.indent).
               append(firstIteration ? firstPrefix : nextPrefix).
               append(interfaceName).
               append(lastIteration ? "" : ",").
               append(newLine);
         }
      }
      output.append("{").
         append(newLine);

      // print the fields
      final Field[] fields = pJavaClass.getFields();
      if (fields.length > 0)
      {
         output.append(this.indent).
            append("// fields:").
            append(newLine);
         for (Field field: fields)
         {
            // Each field reads names from its own constant pool reference.
            final ConstantPool cp = field.getConstantPool();
            final String fieldAccess = Utility.accessToString(field.getAccessFlags());
            final String signature = resolveName(cp, field.getSignatureIndex());
            // A descriptor such as "I" becomes "int", and "Ljava/lang/String;" becomes
            // "java.lang.String".
            final String fieldType = signature == null ? null : Utility.signatureToString(signature);
            // References to the class itself are shortened to its simple name. An unresolved
            // signature gives an empty type, and its trailing space is skipped too.
            final String fieldTypeName = (fieldType == null) ? "" : fieldType.replace(thisName, simpleName);
            final String name = resolveName(cp, field.getNameIndex());
            // Only fields with a ConstantValue attribute get an initializer, printed with BCEL's
            // text of that value.
            final ConstantValue cv = field.getConstantValue();
            
            // print the field definition
            output.append(this.indent).
                   append(fieldAccess).
                   append(fieldAccess.isEmpty() ? "" : " ").
                   append(fieldTypeName).
                   append(fieldTypeName.isEmpty() ? "" : " ").
                   append(name).
                   append(cv == null ? "" : " = ").
                   append(cv == null ? "" : cv.toString()).
                   append(";").
                   append(newLine);
         }
      }

      // print the methods
      final Method[] methods = pJavaClass.getMethods();
      if (methods.length > 0)
      {
         output.append(this.indent).
            append("// methods:").
            append(newLine);
         for (Method method: methods)
         {
            final ConstantPool cp = method.getConstantPool();
            final String methodAccess = Utility.accessToString(method.getAccessFlags());
            final String signature = resolveName(cp, method.getSignatureIndex());
            final String name = resolveName(cp, method.getNameIndex());
            // The "<init>" method is shown under the simple class name; other special methods keep
            // their raw names.
            final boolean isConstructor = "<init>".equals(name);
            // The local variable table lets BCEL put parameter names into the declaration when the
            // table is present.
            final String methodType = Utility.methodSignatureToString(signature,
                                                                     isConstructor ? simpleName : name,
                                                                     methodAccess,
                                                                     true, method.getLocalVariableTable());
            String methodTypeName = StringTool.replaceAll(methodType, thisName, simpleName);
            if (isConstructor)
            {
               // constructors return void; delete the return type
               final String illegalReturnType = "void "+simpleName;
               // BCEL prints a return type for every method, so for example "public void Foo(int)"
               // becomes "public Foo(int)".
               methodTypeName = methodTypeName.replace(illegalReturnType, simpleName);
            }
            
            // print the method definition
            output.append(this.indent).
               append(methodTypeName);
            // Each declared exception goes on its own line, indented twice. Continuations are
            // seven spaces wide to align under the name after "throws ".
            final ExceptionTable exceptionTable = method.getExceptionTable();
            if (exceptionTable != null)
            {
               int exceptionIndices[] = exceptionTable.getExceptionIndexTable();
               for (int index = 0; index < exceptionIndices.length; index++)
               {
                  final boolean firstIteration = (index == 0);
                  final boolean lastIteration = (index == exceptionIndices.length -1);
                  final String exceptionName = resolveClassName(exceptionTable.getConstantPool(),
                                                                exceptionIndices[index], packagePrefix);
                  output.append(newLine).
                     append(this.indent).
                     append(this.indent).
                     append(firstIteration ? "throws " : "       ").
                     append(exceptionName).
                     append(lastIteration ? "" : ",");
               }
            }
            // The semicolon follows the last exception, or the signature when nothing is thrown.
            output.append(";").
               append(newLine);
         }
      }

      output.append("}").
         append(newLine);

      return output.toString();
   }

   public final String getDependencies(final JavaClass pJavaClass)
      throws ClassFormatException
   {
      StringBuilder output = new StringBuilder();
      final String newLine = this.eol.getDelimiter();
      final ConstantPool constantPool = pJavaClass.getConstantPool();
      final Set<String> dependencyNames = new HashSet<String>();
      // BCEL's pool array holds null slots, such as index 0 and the slot after each long or double
      // entry.
      for (Constant constant: constantPool.getConstantPool())
      {
         if (constant == null)
         {
            // the '<empty>' sections in the BCEL constant-pool
         }
         else
         {
            final byte tag = constant.getTag();
            if (tag == Constants.CONSTANT_Class)
            {
               if (logger.isDebugEnabled())
               {
                  logger.debug("constant: "+constantPool.constantToString(constant));
               }
               // BCEL gives a class constant as a dotted name, or as an array descriptor such as
               // "[Ljava.lang.String;", which toDependencyName unwraps.
               addClassDependency(dependencyNames, constantPool.constantToString(constant));
            }
            else if (tag == Constants.CONSTANT_NameAndType)
            {
               // NameAndType descriptors reveal the types of fields and methods referenced in
               // other classes.
               addSignatureDependency(dependencyNames,
                                      constantPool.constantToString(((ConstantNameAndType)constant).getSignatureIndex(),
                                                                    Constants.CONSTANT_Utf8));
            }
         }
      }
      
      final Attribute[] classAttributes = pJavaClass.getAttributes();
      // The class Signature attribute adds the generic type arguments of its supertypes.
      addSignatureDependencies(dependencyNames, classAttributes);
      
      final Method[] methods = pJavaClass.getMethods();
      for (Method method: methods)
      {
         // The descriptor is read from the class pool; the method's Signature attribute, if any,
         // adds its generic types.
         addSignatureDependency(dependencyNames,
                                constantPool.constantToString(method.getSignatureIndex(), Constants.CONSTANT_Utf8));
         final Attribute[] methodAttributes = method.getAttributes();
         addSignatureDependencies(dependencyNames, methodAttributes);
      }
      
      final Field[] fields = pJavaClass.getFields();
      for (Field field: fields)
      {
         addSignatureDependency(dependencyNames,
                                constantPool.constantToString(field.getSignatureIndex(), Constants.CONSTANT_Utf8));
         final Attribute[] fieldAttributes = field.getAttributes();
         addSignatureDependencies(dependencyNames, fieldAttributes);
      }
      // The class's own name is removed, so it never lists itself; this works because every added
      // name uses dots, like getClassName.
      dependencyNames.remove(pJavaClass.getClassName());
      
      final int size = dependencyNames.size();
      if (size > 0)
      {
         final String[] names = new String[size];
         dependencyNames.toArray(names);
         // Names are sorted and written one per line; an empty set gives an empty string.
         Arrays.sort(names);
         for (String dependencyName: names)
         {
            output.append(dependencyName).
               append(newLine);
         }
      }
      
      return output.toString();
   }
   
   /**
    * Only the first Signature attribute in the array is read. Splitting
    * "Ljava/util/List<Ljava/lang/String;>;" yields "Ljava/util/List" and "Ljava/lang/String".
    * Single-character pieces, such as primitive codes, are skipped, and so are type variables.
    */
   private void addSignatureDependencies(final Set<String> pDependencyNames, final Attribute[] pAttributes)
   {
      if (pAttributes != null)
      {
         for (Attribute attribute: pAttributes)
         {
            if (attribute instanceof Signature)
            {
               final String attributeSignature = ((Signature)attribute).getSignature();
               if (logger.isDebugEnabled())
               {
                  logger.debug("attribute signature: "+attributeSignature);
               }
               // split into elements, e.g. <K extends Object>, <K extends javax.swing.JComboBox<Dot>,...
               final String[] attributeSignatureParts = attributeSignature.split("[<>,;()]");
               for (String attributeSignaturePart: attributeSignatureParts)
               {
                  final String dependencyName = attributeSignaturePart.trim();
                  // Pieces of length one, such as a lone "V" or "I", cannot name a class.
                  if (dependencyName.length() > 1)
                  {
                     // this is a possible Java class name
                     if (logger.isDebugEnabled())
                     {
                        logger.debug("attribute signature part: "+dependencyName);
                     }
                     // cut a type parameter's 'T:' or 'T::', then the wildcard, throws, array and
                     // primitive codes before a type, e.g. '+' or the 'I' of 'ILjava/util/List'
                     final String typeName = dependencyName.substring(dependencyName.lastIndexOf(':') + 1).
                                             replaceFirst("^[-+*^\\[BCDFIJSZV]+", "");
                     // cut leading 'L' e.g. 'Ljavax/swing/JComboBox'; any other piece, such as the
                     // type variable 'TT', names no class
                     if (typeName.startsWith("L"))
                     {
                        addClassDependency(pDependencyNames, typeName.substring(1));
                     }
                  }
               }
               // ignore the remaining attributes
               break;
            }
         }
      }
   }
   
   private void addSignatureDependency(final Set<String> pDependencyNames, final String pSignature)
   {
      // A ')' after position 0 marks a method descriptor such as "(ILjava/lang/String;)V";
      // anything else is treated as a field descriptor.
      if (pSignature.lastIndexOf(')') > 0)
      {
         // a method signature
         if (logger.isDebugEnabled())
         {
            logger.debug("method signature: "+pSignature);
         }
         // With chopit false the full names are kept. A "void" return is later dropped by
         // toDependencyName as a primitive.
         final String returnTypeName = Utility.methodSignatureReturnType(pSignature, false);
         final String[] argumentTypeNames = Utility.methodSignatureArgumentTypes(pSignature, false);
         addClassDependency(pDependencyNames, returnTypeName);
         for (String argumentTypeName: argumentTypeNames)
         {
            addClassDependency(pDependencyNames, argumentTypeName);
         }
      }
      else
      {
         // a field signature
         if (logger.isDebugEnabled())
         {
            logger.debug("field signature: "+pSignature);
         }
         // For example "[J" becomes "long[]"; toDependencyName then cuts the brackets, finds
         // "long" primitive and drops it.
         final String fieldType = Utility.signatureToString(pSignature, false);
         addClassDependency(pDependencyNames, fieldType);
      }
   }
   
   private void addClassDependency(final Set<String> pDependencyNames, final String pRawDependencyName)
   {
      final String dependencyName = toDependencyName(pRawDependencyName);
      // Null or empty results, meaning primitives and void, are not added.
      if ((dependencyName != null) && (! dependencyName.isEmpty()))
      {
         // add the class of the dependency
         if (logger.isDebugEnabled())
         {
            logger.debug("- class: "+dependencyName);
            // This check runs only when debug is on; the name is added either way.
            if (dependencyName.contains("(") || dependencyName.contains(")"))
            {
               logger.warn("  => invalid dependency");
            }
         }
         pDependencyNames.add(dependencyName);
      }
   }

   private String toDependencyName(final String pDependencyName)
   {
      String resultName = pDependencyName;

      // Leading brackets come from array descriptors: "[[Ljava.lang.String;" becomes
      // "Ljava.lang.String;", and "[I" becomes empty.
      if (resultName.startsWith("["))
      {
         // an array class name
         resultName = resultName.substring(resultName.lastIndexOf('[') + 1);
         if ((resultName.length() == 1) && primitiveCodes.contains(resultName))
         {
            // an array of primitive data types, e.g. int[]
            resultName = "";
         }
      }

      // The L and ; wrapper is cut, so "Ljava.lang.String;" becomes "java.lang.String".
      if (resultName.startsWith("L") && resultName.endsWith(";"))
      {
         // a class name
         resultName = resultName.substring(1, resultName.length() -1);
      }

      int arrayIndex = resultName.indexOf('[');
      // Source-style array names, as produced by BCEL's signature conversion, lose their suffix:
      // "java.util.List[]" becomes "java.util.List".
      if (arrayIndex > 0)
      {
         // an 'object' array-reference, cut the array suffix
         resultName = resultName.substring(0, arrayIndex);
      }

      resultName = resultName.trim();
      if (resultName.isEmpty() || primitiveTypeSet.contains(resultName))
      {
         // a void response or a primitive type like "int" or "long"; remove the type
         resultName = null;
      }

      if (resultName != null)
      {
         // Descriptor names use slashes; converting them to dots lets names from every source meet
         // as one entry in the set.
         resultName = resultName.replace('/', '.');
      }

      return resultName;
   }


   private static String resolveClassName(final ConstantPool pConstantPool, final int pIndex,
                                          final String pSamePackagePrefix)
   {
      // An index that does not resolve becomes a placeholder, e.g. index 7 gives "UnknownClass7",
      // so header and throws lines never print null.
      String result = BCELTool.resolveString(pConstantPool, pIndex);
      if (result == null)
      {
         result = "UnknownClass"+pIndex;
      }
      else
      {
         result = BCELTool.compactClassName(result, pSamePackagePrefix);
      }
      return result;
   }

   private static String resolveName(final ConstantPool pConstantPool, final int pIndex)
   {
      return BCELTool.resolveString(pConstantPool, pIndex);
   }

}
