/*
 * Describes one slot of a BCEL constant pool for inspection and editing: its position, the
 * constant stored there, and a list of text notes on where it is used. Index 0 is treated as the
 * reserved first entry, and a null constant as a slot with no space of its own, as after a Long or
 * Double. Typed getters return -1 or null when the constant lacks that field, and the matching
 * setters then do nothing, so callers can query any slot without checking its kind first. Edits go
 * straight into the BCEL constant object, and for Utf8 into the pool itself.
 */
package net.brirodor.java.bytecode;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.ReadOnlyList;
import net.brirodor.util.ShieldableArrayList;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.ClassFormatException;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantCP;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantDouble;
import org.apache.bcel.classfile.ConstantFloat;
import org.apache.bcel.classfile.ConstantInteger;
import org.apache.bcel.classfile.ConstantLong;
import org.apache.bcel.classfile.ConstantMethodHandle;
import org.apache.bcel.classfile.ConstantMethodType;
import org.apache.bcel.classfile.ConstantModule;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantPackage;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantString;
import org.apache.bcel.classfile.ConstantUtf8;

public final class ConstantInfo {
	
	private final ConstantPool pool;
	private final int index;
	/**
	 * Not final because parseValueString swaps in a new ConstantUtf8.
	 */
	private Constant constant;
	/**
	 * Stays null until a usage is recorded or copied in. getUsageCount reports a null list
	 * differently from an empty one.
	 */
	private ShieldableArrayList<String> usages;
	
	
	//*****************************************************************************************************************
	// Construction
	//*****************************************************************************************************************
	
	
	public ConstantInfo(ConstantPool pool, int index, Constant constant) {
		this.pool = ArgumentTool.nonNullArgument(pool);
		// Index 0 is accepted; it stands for the reserved first pool entry.
		this.index = ArgumentTool.nonNegativeValue(index);
		this.constant = constant;
	}
	
	
	//*****************************************************************************************************************
	// General access
	//*****************************************************************************************************************
	
	
	public final int getIndex() {
		return this.index;
	}
	
	public final Constant getConstant() {
		return this.constant;
	}
	
	public final boolean isReservedFirstEntry() {
		return this.index == 0;
	}
	
	public final boolean isOccupiedByPreviousEntry() {
		return this.constant == null;
	}
	
	/**
	 * Index 0 is checked first and counts 1 whatever constant was given. A Long at index 5 returns
	 * 2, and the entry for index 6, whose constant is null, returns 0.
	 */
	public final int getRequiredSlotCount() {
		if (this.index == 0) {
			return 1;
		}
		if (this.constant == null) {
			return 0;
		}
		
		switch (this.constant.getTag()) {
			case Const.CONSTANT_Long:
			case Const.CONSTANT_Double:
				return 2;
			default:
				return 1;
		}
	}
	
	
	//*****************************************************************************************************************
	// General info access
	//*****************************************************************************************************************
	
	
	public final int getTypeTag() {
		// Returns -1 for index 0, which is checked before the constant. Returns 0 for a null
		// constant, and otherwise the BCEL tag.
		return this.index == 0 ? -1 : this.constant != null ? this.constant.getTag() : 0;
	}
	
	public final String getType() {
		if (this.constant != null) {
			String name = Const.getConstantName(this.constant.getTag());
			if (name.length() > 0) {
				// Strips the 9-character prefix, so CONSTANT_Methodref becomes Methodref. An empty
				// name or a null constant yields null.
				return name.startsWith("CONSTANT_") ? name.substring(9) : name;
			}
		}
		return null;
	}
	
	
	//*****************************************************************************************************************
	// Index access
	//*****************************************************************************************************************
	
	
	@SuppressWarnings("deprecation")
	public final int getStringIndex() {
		return this.constant instanceof ConstantString ? ((ConstantString) this.constant).getStringIndex() : -1;
	}
	
	@SuppressWarnings("deprecation")
	public final void setStringIndex(int stringIndex) {
		if (this.constant instanceof ConstantString) {
			((ConstantString) this.constant).setStringIndex(stringIndex);
		}
	}
	
	@SuppressWarnings("deprecation")
	public final int getClassIndex() {
		// BCEL also models InvokeDynamic as a ConstantCP. For that kind, the value read here is
		// the bootstrap method attribute index, not a class pool index.
		return this.constant instanceof ConstantCP ? ((ConstantCP) this.constant).getClassIndex() : -1;
	}
	
	@SuppressWarnings("deprecation")
	public final void setClassIndex(int classIndex) {
		if (this.constant instanceof ConstantCP) {
			((ConstantCP) this.constant).setClassIndex(classIndex);
		}
	}
	
	@SuppressWarnings("deprecation")
	public final int getNameIndex() {
		// Covers Class, NameAndType, Package and Module; any other kind, or a null constant, gives
		// -1.
		if (this.constant instanceof ConstantClass) {
			return ((ConstantClass) this.constant).getNameIndex();
		}
		if (this.constant instanceof ConstantNameAndType) {
			return ((ConstantNameAndType) this.constant).getNameIndex();
		}
		if (this.constant instanceof ConstantPackage) {
			return ((ConstantPackage) this.constant).getNameIndex();
		}
		if (this.constant instanceof ConstantModule) {
			return ((ConstantModule) this.constant).getNameIndex();
		}
		
		return -1;
	}
	
	@SuppressWarnings("deprecation")
	public final void setNameIndex(int nameIndex) {
		if (this.constant instanceof ConstantClass) {
			((ConstantClass) this.constant).setNameIndex(nameIndex);
		}
		else if (this.constant instanceof ConstantNameAndType) {
			((ConstantNameAndType) this.constant).setNameIndex(nameIndex);
		}
		else if (this.constant instanceof ConstantPackage) {
			((ConstantPackage) this.constant).setNameIndex(nameIndex);
		}
		else if (this.constant instanceof ConstantModule) {
			((ConstantModule) this.constant).setNameIndex(nameIndex);
		}
	}
	
	@SuppressWarnings("deprecation")
	public final int getNameAndTypeIndex() {
		return this.constant instanceof ConstantCP ? ((ConstantCP) this.constant).getNameAndTypeIndex() : -1;
	}
	
	@SuppressWarnings("deprecation")
	public final void setNameAndTypeIndex(int nameAndTypeIndex) {
		if (this.constant instanceof ConstantCP) {
			((ConstantCP) this.constant).setNameAndTypeIndex(nameAndTypeIndex);
		}
	}
	
	@SuppressWarnings("deprecation")
	public final int getDescriptorIndex() {
		if (this.constant instanceof ConstantMethodType) {
			return ((ConstantMethodType) this.constant).getDescriptorIndex();
		}
		if (this.constant instanceof ConstantNameAndType) {
			// BCEL calls the NameAndType descriptor its signature index, so both kinds are exposed
			// under one descriptor accessor.
			return ((ConstantNameAndType) this.constant).getSignatureIndex();
		}
		
		return -1;
	}
	
	@SuppressWarnings("deprecation")
	public final void setDescriptorIndex(int descriptorIndex) {
		if (this.constant instanceof ConstantMethodType) {
			((ConstantMethodType) this.constant).setDescriptorIndex(descriptorIndex);
		}
		else if (this.constant instanceof ConstantNameAndType) {
			((ConstantNameAndType) this.constant).setSignatureIndex(descriptorIndex);
		}
	}
	
	public final String getReferenceKind() {
		if (this.constant instanceof ConstantMethodHandle) {
			int referenceKind = ((ConstantMethodHandle) this.constant).getReferenceKind();
			// Only kinds from REF_getField up to REF_invokeInterface get a name. Any other value,
			// such as 0, returns null, just as a non-handle constant does.
			if (referenceKind >= Const.REF_getField && referenceKind <= Const.REF_invokeInterface) {
				return Const.getMethodHandleName(referenceKind);
			}
		}
		return null;
	}
	
	@SuppressWarnings("deprecation")
	public final void setReferenceKind(int referenceKind) {
		// The value is stored without a range check, so a kind set here may later read back as
		// null from getReferenceKind.
		if (this.constant instanceof ConstantMethodHandle) {
			((ConstantMethodHandle) this.constant).setReferenceKind(referenceKind);
		}
	}
	
	@SuppressWarnings("deprecation")
	public final int getReferenceIndex() {
		return this.constant instanceof ConstantMethodHandle ? ((ConstantMethodHandle) this.constant).getReferenceIndex() : -1;
	}
	
	@SuppressWarnings("deprecation")
	public final void setReferenceIndex(int referenceIndex) {
		if (this.constant instanceof ConstantMethodHandle) {
			((ConstantMethodHandle) this.constant).setReferenceIndex(referenceIndex);
		}
	}
	
	
	//*****************************************************************************************************************
	// Text access
	//*****************************************************************************************************************
	
	
	public final String getValueString() {
		// Numbers use Java's own toString forms, which parseValueString reads back. A Float 1.5
		// gives "1.5" and a Long 10 gives "10", with no L suffix. Utf8 text is returned as stored,
		// and other kinds give null.
		if (this.constant instanceof ConstantDouble) {
			return Double.toString(((ConstantDouble) this.constant).getBytes());
		}
		if (this.constant instanceof ConstantFloat) {
			return Float.toString(((ConstantFloat) this.constant).getBytes());
		}
		if (this.constant instanceof ConstantInteger) {
			return Integer.toString(((ConstantInteger) this.constant).getBytes());
		}
		if (this.constant instanceof ConstantLong) {
			return Long.toString(((ConstantLong) this.constant).getBytes());
		}
		if (this.constant instanceof ConstantUtf8) {
			return ((ConstantUtf8) this.constant).getBytes();
		}
		
		return null;
	}
	
	public final void parseValueString(String value) {
		// Text that cannot be parsed, such as letters given for an Integer, throws from the parse
		// call before anything is written. Kinds that carry no value are left unchanged.
		if (this.constant instanceof ConstantDouble) {
			((ConstantDouble) this.constant).setBytes(Double.parseDouble(value));
		}
		else if (this.constant instanceof ConstantFloat) {
			((ConstantFloat) this.constant).setBytes(Float.parseFloat(value));
		}
		else if (this.constant instanceof ConstantInteger) {
			((ConstantInteger) this.constant).setBytes(Integer.parseInt(value));
		}
		else if (this.constant instanceof ConstantLong) {
			((ConstantLong) this.constant).setBytes(Long.parseLong(value));
		}
		else if (this.constant instanceof ConstantUtf8) {
			// BCEL's ConstantUtf8 cannot be changed, so a new one takes its place in the pool.
			this.constant = new ConstantUtf8(value);
			// Writing the new object into the pool keeps the pool slot and this.constant pointing
			// at the same entry.
			this.pool.setConstant(this.index, this.constant);
		}
	}
	
	public final String getText() {
		try {
			// constantToString resolves referenced entries through the pool. A
			// ClassFormatException raised there becomes an "ERROR: " text instead of propagating.
			return this.pool != null && this.constant != null ? this.pool.constantToString(this.constant) : null;
		}
		catch (ClassFormatException ex) {
			return "ERROR: " + ex.getMessage();
		}
	}
	
	
	//*****************************************************************************************************************
	// Usage handling
	//*****************************************************************************************************************
	
	
	public final boolean isInUse() {
		// False both when no list exists and when the list is empty.
		return this.usages != null && this.usages.size() > 0;
	}
	
	public final int getUsageCount() {
		// Returns -1 when no list exists: after construction, after resetUsage, or after
		// adaptUsage from an unused reference. Otherwise returns the number of notes, duplicates
		// included.
		return this.usages == null ? -1 : this.usages.size();
	}
	
	public final void recordUsage(String info) {
		if (this.usages == null) {
			// Created lazily on the first note; repeated notes are all kept.
			this.usages = new ShieldableArrayList<>();
		}
		this.usages.add(info);
	}
	
	/**
	 * Either clears this slot's usages or appends the reference's notes to those already here.
	 * With ["a"] here and ["b","c"] on the reference, the result is ["a","b","c"]. With a null or
	 * unused reference the list becomes null, dropping "a".
	 */
	public final void adaptUsage(ConstantInfo referenceInfo) {
		if (referenceInfo == null || !referenceInfo.isInUse()) {
			this.usages = null; // mark as unused
		}
		else {
			if (this.usages == null) {
				this.usages = new ShieldableArrayList<>();
			}
			this.usages.addAll(referenceInfo.usages);
		}
	}
	
	public final void resetUsage() {
		this.usages = null;
	}
	
	public final ReadOnlyList<String> getRecordedUses() {
		// Hands out the live list under a read-only type, or null when no list exists.
		return this.usages;
	}
	
	public final void sortUsages() {
		// Has no effect while no usage has been recorded.
		if (this.usages != null) {
			this.usages.legacySort(null);
		}
	}
	
	
}
