package net.brirodor.java.bytecode;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.Logger;

import org.apache.bcel.classfile.AnnotationEntry;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.BootstrapMethod;
import org.apache.bcel.classfile.CodeException;
import org.apache.bcel.classfile.ConstantCP;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantInvokeDynamic;
import org.apache.bcel.classfile.ConstantMethodHandle;
import org.apache.bcel.classfile.ConstantMethodType;
import org.apache.bcel.classfile.ConstantModule;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantPackage;
import org.apache.bcel.classfile.ConstantString;
import org.apache.bcel.classfile.ConstantValue;
import org.apache.bcel.classfile.EnclosingMethod;
import org.apache.bcel.classfile.ExceptionTable;
import org.apache.bcel.classfile.FieldOrMethod;
import org.apache.bcel.classfile.InnerClass;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.LocalVariable;
import org.apache.bcel.classfile.MethodParameter;
import org.apache.bcel.classfile.Signature;
import org.apache.bcel.classfile.SourceFile;
import org.apache.bcel.classfile.StackMapEntry;
import org.apache.bcel.classfile.StackMapType;
import org.apache.bcel.generic.CPInstruction;
import org.apache.bcel.generic.EmptyVisitor;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.Visitor;

/**
 * This is a specialized BCEL visitor that records usages of constants that are
 * managed by some constant pool.
 */
public class ConstantPoolUsageVisitor extends BCELVisitorBase
{
    /**
     * Warnings are logged for each skipped index or missing context provider; info level traces
     * every visited object.
     */
    private static final Logger LOG = Logger.getLogger(ConstantPoolUsageVisitor.class);

    /**
     * Pool constant information for which (index) usages shall be recorded.
     */
    private final ConstantPoolInfo poolInfo;

	/**
	 * Lazily initialized and cached visitor for visiting {@link CPInstruction}s, which
	 * are instructions referencing some constant pool index. 
	 */
    private Visitor cpVisitor;


    /**
     * Constructor.
     *
     * @param poolInfo constant pool info for which usages shall be recorded. May not be <tt>null</tt>.
     */
    public ConstantPoolUsageVisitor(ConstantPoolInfo poolInfo)
    {
        this.poolInfo = ArgumentTool.nonNullArgument(poolInfo);
    }

    /**
     * Record the usage of some constant specified by an index. The actual
     * context of the usage will be derived from an optionally supplied
     * context provider.
     *
     * @param nIndex index referencing a pool constant
     */
    private void recordIndexUsage(final int nIndex)
    {
        // check the index, it must be within the size of the pool
        if (nIndex < poolInfo.getSize())
        {
            // derive context if possible
            String sContext = "<UnknownContext>";
            // Without a provider the usage is still recorded, under the placeholder context.
            final BCELContextProvider provider = getContextProvider();
            if (provider != null)
            {
                sContext = provider.getContext().toString();
            }
            else
            {
                LOG.warn("no context provider available to record usages");
            }

            // cache usage on the info of that pool index; sort() may have moved it in the list
            for (final ConstantInfo info : poolInfo.getInfo())
            {
                if (info.getIndex() == nIndex)
                {
                    info.recordUsage(sContext);
                }
            }
        }
        else
        {
            // An out-of-range index is logged and skipped rather than thrown, so one bad reference
            // does not stop the walk.
            LOG.warn("ignoring invalid index " + nIndex + " which is larger than the number of available constants in the pool: " + poolInfo.getSize());
        }
    }

    @Override
    protected void visitObject(Object o)
    {
        // The context string is built only when info logging is on. Without a provider, the class
        // name is logged instead.
        if (LOG.isInfoEnabled())
        {
            final BCELContextProvider provider = getContextProvider();
            if (provider != null)
            {
                LOG.info("visiting " + provider.getContext().toString());
            }
            else
            {
                LOG.info("visiting " + o.getClass().getSimpleName());
            }
        }
        super.visitObject(o);
    }

    /**
     * Attributes refer to a name constant (index).
     */
    @Override
    protected void visitAttribute(Attribute attribute)
    {
        // Every override calls the base method before recording its own indexes, so the base
        // visitor's processing is kept.
        super.visitAttribute(attribute);
        recordIndexUsage(attribute.getNameIndex());
    }

    @Override
    protected void visitConstantCP(ConstantCP cp)
    {
        super.visitConstantCP(cp);
        // A member reference carries two pool indexes: the owning class and its name-and-type
        // entry. An InvokeDynamic's class index points into the BootstrapMethods attribute, not
        // the pool, so it is not recorded.
        if (!(cp instanceof ConstantInvokeDynamic))
            recordIndexUsage(cp.getClassIndex());
        recordIndexUsage(cp.getNameAndTypeIndex());
    }

    @Override
    protected void visitFieldOrMethod(FieldOrMethod fm)
    {
        super.visitFieldOrMethod(fm);
        // Fields and methods reference a name and a descriptor entry.
        recordIndexUsage(fm.getNameIndex());
        recordIndexUsage(fm.getSignatureIndex());
    }

    /**
     * Records the class name, super class name and interface references of the class.
     */
    @Override
    public void visitJavaClass(JavaClass jc)
    {
        super.visitJavaClass(jc);

        recordIndexUsage(jc.getClassNameIndex());
        // For java.lang.Object the superclass index is 0 in the class file format: no usage.
        if (jc.getSuperclassNameIndex() != 0)
        {
            recordIndexUsage(jc.getSuperclassNameIndex());
        }

        final int[] indexes = jc.getInterfaceIndices();
        for (int index : indexes)
        {
            recordIndexUsage(index);
        }
    }

    @Override
    public void visitConstantClass(ConstantClass oConstant)
    {
        super.visitConstantClass(oConstant);
        recordIndexUsage(oConstant.getNameIndex());
    }

    @Override
    public void visitConstantMethodHandle(ConstantMethodHandle oConstant)
    {
        super.visitConstantMethodHandle(oConstant);
        // The reference index points to a field or method reference constant.
        recordIndexUsage(oConstant.getReferenceIndex());
    }

    @Override
    public void visitConstantMethodType(ConstantMethodType oConstant)
    {
        super.visitConstantMethodType(oConstant);
        recordIndexUsage(oConstant.getDescriptorIndex());
    }

    @Override
    public void visitConstantModule(ConstantModule oConstant)
    {
        super.visitConstantModule(oConstant);
        recordIndexUsage(oConstant.getNameIndex());
    }

    @Override
    public void visitConstantNameAndType(ConstantNameAndType oConstant)
    {
        super.visitConstantNameAndType(oConstant);
        recordIndexUsage(oConstant.getNameIndex());
        recordIndexUsage(oConstant.getSignatureIndex());
    }

    @Override
    public void visitConstantPackage(ConstantPackage oConstant)
    {
        super.visitConstantPackage(oConstant);
        recordIndexUsage(oConstant.getNameIndex());
    }

    @Override
    public void visitConstantString(ConstantString oConstant)
    {
        super.visitConstantString(oConstant);
        recordIndexUsage(oConstant.getStringIndex());
    }

    @Override
    public void visitAnnotationEntry(AnnotationEntry oEntry)
    {
        super.visitAnnotationEntry(oEntry);
        recordIndexUsage(oEntry.getTypeIndex());
    }

    @Override
    public void visitBootstrapMethod(BootstrapMethod oMethod)
    {
        super.visitBootstrapMethod(oMethod);
        // Both the method-handle reference and every static argument are pool indexes.
        recordIndexUsage(oMethod.getBootstrapMethodRef());
        final int[] aArguments = oMethod.getBootstrapArguments();
        for (final int nArgument : aArguments)
        {
            recordIndexUsage(nArgument);
        }
    }

    @Override
    public void visitCodeException(CodeException oException)
    {
        super.visitCodeException(oException);
        // In the class file format, a catch type of 0 marks a handler for any exception: no usage.
        if (oException.getCatchType() != 0)
        {
            recordIndexUsage(oException.getCatchType());
        }
    }

    @Override
    public void visitCodeInstruction(Instruction oInstruction)
    {
        super.visitCodeInstruction(oInstruction);

        // One visitor is created lazily and reused for every instruction. Only visitCPInstruction
        // is overridden; all other callbacks are EmptyVisitor no-ops.
        if (cpVisitor == null)
        {
            cpVisitor = new EmptyVisitor()
            {
                @Override public void visitCPInstruction(final CPInstruction cpi)
                {
                    // The operand is a pool index, as for ldc, getfield, invoke or new.
                    recordIndexUsage(cpi.getIndex());
                }
            };
        }

        // Double dispatch: only constant-pool instructions reach visitCPInstruction.
        oInstruction.accept(cpVisitor);
    }

    @Override
    public void visitConstantValue(ConstantValue cv)
    {
        super.visitConstantValue(cv);
        recordIndexUsage(cv.getConstantValueIndex());
    }

    @Override
    public void visitEnclosingMethod(EnclosingMethod em)
    {
        super.visitEnclosingMethod(em);
        recordIndexUsage(em.getEnclosingClassIndex());
        recordIndexUsage(em.getEnclosingMethodIndex());
    }

    @Override
    public void visitExceptionTable(ExceptionTable et)
    {
        super.visitExceptionTable(et);
        final int[] nIndexes = et.getExceptionIndexTable();
        for (int nIndex : nIndexes)
        {
            recordIndexUsage(nIndex);
        }
    }

    @Override
    public void visitInnerClass(InnerClass ic)
    {
        super.visitInnerClass(ic);
        recordIndexUsage(ic.getInnerClassIndex());
        // Index 0 means the inner class has no simple name, or is not a member of an outer class,
        // so nothing is recorded.
        if (ic.getInnerNameIndex() != 0)
        {
            recordIndexUsage(ic.getInnerNameIndex());
        }
        if (ic.getOuterClassIndex() != 0)
        {
            recordIndexUsage(ic.getOuterClassIndex());
        }
    }

    @Override
    public void visitLocalVariable(LocalVariable oVariable)
    {
        super.visitLocalVariable(oVariable);
        // Local variable entries reference a name and a descriptor.
        recordIndexUsage(oVariable.getNameIndex());
        recordIndexUsage(oVariable.getSignatureIndex());
    }

    @Override
    public void visitMethodParameter(MethodParameter oParameter)
    {
        super.visitMethodParameter(oParameter);
        recordIndexUsage(oParameter.getNameIndex());
    }

    @Override
    public void visitSignature(Signature oSignature)
    {
        super.visitSignature(oSignature);
        recordIndexUsage(oSignature.getSignatureIndex());
    }

    @Override
    public void visitSourceFile(SourceFile oSourceFile)
    {
        super.visitSourceFile(oSourceFile);
        recordIndexUsage(oSourceFile.getSourceFileIndex());
    }

    @Override
    public void visitStackMapEntry(StackMapEntry oEntry)
    {
        super.visitStackMapEntry(oEntry);

        // go through local types
        for (final StackMapType oType : oEntry.getTypesOfLocals())
        {
            // Only types whose hasIndex() is true carry an index; the others have nothing to
            // record.
            if (oType.hasIndex())
            {
                recordIndexUsage(oType.getIndex());
            }
        }

        // go through items on stack
        for (final StackMapType oType : oEntry.getTypesOfStackItems())
        {
            if (oType.hasIndex())
            {
                recordIndexUsage(oType.getIndex());
            }
        }
    }
}
