package com.valmedex.JSup;

import com.valmedex.JSupPublic.ExternalCodeSupport;
import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.JSupPublic.JSupInterface.JException.TagException;
import com.valmedex.JSupPublic.JSupInterface.TagTypes;
import com.valmedex.JSupPublic.JSupInterface.ValueQuality.Q;
import com.valmedex.pub.SortedVector;
import com.valmedex.pub.UM;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plain stand-in for the host application's tag (the stand-in TagRef): a named in-memory value of
 * a TagTypes type, with a quality, the time of its last change, properties, a UM, limits, a tag
 * class, struct members and array elements. A program that plays the host builds it with the
 * constructors, addMember and the setters, sets its properties through getProperties() and its
 * value through write, force and setValueQuality, and registers it with Domain.shared.addTag.
 * <br>
 * Working TagRef members: names, description, properties, type, array elements, struct members
 * and definition, values and their conversions, quality, write(boolean), write(String),
 * write(UM.ValueInterface), write(int,Q), write(double,Q), force(boolean), setValueQuality, last
 * change time, link, tag class, limits, alarm group, I/O hooks, retentive flag,
 * translateWithProperties; the others are those of TagRefDummy.
 */
public class Tag extends ExternalCodeSupport.TagStructMemberRefDummy
{
	private final String name;
	private final int type;
	/** the elements of an array, else null */
	private final Tag[] elements;
	/** the members of a struct by member name, in order, else null */
	private final Map<String,Tag> members;
	private final Properties properties=new Properties();
	private final List<IOHook> ioHooks=new CopyOnWriteArrayList<>();
	private volatile Object value;
	private volatile Q quality=Q.GOOD;
	private volatile long lastChangeTime;
	private volatile String description;
	private volatile UM um;
	private volatile Number min,max;
	private volatile JSupInterface.TagClassInterface tagClass;
	private volatile JSupInterface.AlarmGroupRef alarmGroup;
	private volatile boolean retentive;
	private volatile JSupInterface.TagRef linkedTag;

	/** a scalar of type (a TagTypes code), valued 0, false or ""; with TagTypes.STRUCT an empty struct */
	public Tag(String name,int type)
	{
		this.name=name;
		this.type=type;
		this.elements=null;
		this.members=type==TagTypes.STRUCT ? new LinkedHashMap<>() : null;
		this.value=initialValue(type);
	}

	/** an array of length elements of type; element i is named name[i] */
	public Tag(String name,int type,int length)
	{
		this.name=name;
		this.type=type;
		this.elements=new Tag[length];
		for (int i=0;i<length;i++) elements[i]=new Tag(name+"["+i+"]",type);
		this.members=null;
	}

	private static Object initialValue(int type)
	{
		switch (type)
		{
			case TagTypes.BOOL: return Boolean.FALSE;
			case TagTypes.FLOAT: case TagTypes.DOUBLE: return 0.0;
			case TagTypes.STRING: case TagTypes.FLSTRING: return "";
			case TagTypes.OBJ: case TagTypes.STRUCT: return null;
			default: return 0L;
		}
	}

	/** adds to this struct the scalar member named struct.member, and returns it */
	public Tag addMember(String member,int type) {return addMember(member,new Tag(name+"."+member,type));}

	/** adds to this struct the array member named struct.member, and returns it */
	public Tag addMember(String member,int type,int length) {return addMember(member,new Tag(name+"."+member,type,length));}

	private Tag addMember(String member,Tag tag)
	{
		if (members==null) throw new IllegalStateException(name+" is not a struct");
		synchronized (members) {members.put(member,tag);}
		return tag;
	}

	public void setDescription(String description) {this.description=description;}

	public void setUM(UM um) {this.um=um;}

	/** null: no limit */
	public void setMinMax(Number min,Number max) {this.min=min;this.max=max;}

	public void setTagClass(JSupInterface.TagClassInterface tagClass) {this.tagClass=tagClass;}

	public void setAlarmGroup(JSupInterface.AlarmGroupRef alarmGroup) {this.alarmGroup=alarmGroup;}

	public void setRetentive(boolean retentive) {this.retentive=retentive;}

	/** an I/O-hook item, e.g. "%MW105" */
	public void addIOHookItem(String item) {ioHooks.add(new IOHook(item));}

	@Override public String getName() {return name;}
	@Override public String toString() {return name;}
	@Override public String getUniqueTagID() {return name;}
	@Override public String getDescription() {return description;}
	@Override public String getProperty(String key) {return properties.getProperty(key);}
	@Override public String getProperty(String key,String defaultValue) {return properties.getProperty(key,defaultValue);}
	/** the live properties */
	@Override public Properties getProperties() {return properties;}
	/** TagTypes code: STRUCT for a struct, the element type for an array */
	@Override public int getType() {return type;}
	@Override public boolean isArray() {return elements!=null;}
	@Override public boolean isRetentive() {return retentive;}
	@Override public boolean isLinkable() {return true;}
	@Override public void linkTo(JSupInterface.TagRef tag) {linkedTag=tag;}
	@Override public JSupInterface.TagRef getLinkedTag() {return linkedTag;}
	@Override public boolean hasMin() {return min!=null;}
	@Override public Number getMin() {return min;}
	@Override public boolean hasMax() {return max!=null;}
	@Override public Number getMax() {return max;}
	@Override public JSupInterface.AlarmGroupRef getAlarmGroup() {return alarmGroup;}
	@Override public UM getUM() {return um;}
	@Override public Q getValueQuality() {return quality;}
	@Override public void setValueQuality(Q quality) {this.quality=quality;}
	/** time of the last write or force, 0 before the first */
	@Override public long getLastTagChangeTime() {return lastChangeTime;}

	/** the class set, else a class named after the type, with no limits */
	@Override
	public JSupInterface.TagClassInterface getTagClass()
	{
		JSupInterface.TagClassInterface tc=tagClass;
		return tc!=null ? tc : new TagClass(TagTypes.stringAr[type],null,null,null,null);
	}

	@Override
	public JSupInterface.IOHookInfo[] getIOHookInfo() {return ioHooks.toArray(new JSupInterface.IOHookInfo[0]);}

	/** the element count */
	@Override
	public int arrayUBound() throws TagException {return array().length;}

	@Override
	public JSupInterface.TagRef arrayElement(int i) throws TagException
	{
		Tag[] ar=array();
		if (i<0 || i>=ar.length) throw new TagException(name+": index "+i+" out of range 0.."+(ar.length-1));
		return ar[i];
	}

	@Override
	public Iterable<JSupInterface.TagRef> arrayElements() throws TagException {return Arrays.asList(array());}

	private Tag[] array() throws TagException
	{
		if (elements==null) throw new TagException(name+" is not an array");
		return elements;
	}

	@Override
	public JSupInterface.TagStructMemberRef getTagMember(String member) throws TagException
	{
		Tag m;
		synchronized (struct()) {m=members.get(member);}
		if (m==null) throw new TagException(name+" has no member "+member);
		return m;
	}

	@Override
	public JSupInterface.TagStructDefinition getTagStructDefinition() throws TagException
	{
		struct();
		return new StructDefinition();
	}

	private Map<String,Tag> struct() throws TagException
	{
		if (members==null) throw new TagException(name+" is not a struct");
		return members;
	}

	/** the value, for a scalar */
	private Object value() throws TagException
	{
		if (elements!=null || members!=null) throw new TagException(name+" is a struct or an array");
		return value;
	}

	@Override public boolean booleanValue() throws TagException {return toBoolean(value());}
	@Override public short shortValue() throws TagException {return (short)toLong(value());}
	@Override public int intValue() throws TagException {return (int)toLong(value());}
	@Override public long longValue() throws TagException {return toLong(value());}
	@Override public float floatValue() throws TagException {return (float)toDouble(value());}
	@Override public double doubleValue() throws TagException {return toDouble(value());}

	@Override
	public String stringValue() throws TagException
	{
		Object v=value();
		return v!=null ? v.toString() : "";
	}

	@Override
	public Object getObject() throws TagException {return value();}

	/** doubleValue(), NaN when there is none */
	@Override
	public double getUMValue()
	{
		try {return doubleValue();}
		catch (TagException e) {return Double.NaN;}
	}

	/** the property named after the current value */
	@Override
	public String translateWithProperties() throws TagException {return getProperty(stringValue());}

	@Override public void write(boolean v) throws TagException {set(v,Q.GOOD,false);}
	@Override public void write(String v) throws TagException {set(v,Q.GOOD,false);}
	@Override public void write(int v,Q q) throws TagException {set((long)v,q,false);}
	@Override public void write(double v,Q q) throws TagException {set(v,q,false);}
	@Override public void force(boolean v) throws TagException {set(v,Q.GOOD,true);}

	/** the value converted to the tag's UM; a tag without UM takes the value's */
	@Override
	public void write(UM.ValueInterface v) throws TagException
	{
		double d=v.getUMValue();
		UM vum=v.getUM();
		synchronized (this)
		{
			if (um==null) um=vum;
			else if (vum!=null)
				try {d=um.convertFrom(d,vum);}
				catch (UM.ConversionException e) {throw new TagException(name+": "+e.getMessage(),e);}
			set(d,Q.GOOD,false);
		}
	}

	/**
	 * Sets the value converted to the tag's type, and the quality. The change time becomes now
	 * when value or quality change, or always when forced.
	 */
	private synchronized void set(Object v,Q q,boolean force) throws TagException
	{
		Object nv=convert(v);
		boolean changed=!Objects.equals(nv,value) || q!=quality;
		value=nv;
		quality=q;
		if (changed || force) lastChangeTime=Main.currentTimeMillis();
	}

	/** v as a value of the tag's type: numbers by Java casts, booleans as 0/1 */
	private Object convert(Object v) throws TagException
	{
		value();
		switch (type)
		{
			case TagTypes.BOOL: return toBoolean(v);
			case TagTypes.BYTE: return (long)(byte)toLong(v);
			case TagTypes.SHORT: return (long)(short)toLong(v);
			case TagTypes.INT: return (long)(int)toLong(v);
			case TagTypes.LONG: return toLong(v);
			case TagTypes.FLOAT: return (double)(float)toDouble(v);
			case TagTypes.DOUBLE: return toDouble(v);
			case TagTypes.STRING: case TagTypes.FLSTRING: return String.valueOf(v);
			default: return v;
		}
	}

	private boolean toBoolean(Object v) throws TagException
	{
		if (v instanceof Boolean) return (Boolean)v;
		if (v instanceof String && (((String)v).equalsIgnoreCase("true") || ((String)v).equalsIgnoreCase("false")))
			return Boolean.parseBoolean((String)v);
		return toDouble(v)!=0;
	}

	private long toLong(Object v) throws TagException
	{
		if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number)v).longValue();
		if (v instanceof String)
			try {return Long.parseLong(((String)v).trim());}
			catch (NumberFormatException e) {/* not an integer: read as a double */}
		return (long)toDouble(v);
	}

	private double toDouble(Object v) throws TagException
	{
		if (v instanceof Boolean) return (Boolean)v ? 1 : 0;
		if (v instanceof Number) return ((Number)v).doubleValue();
		if (v instanceof String)
			try {return Double.parseDouble(((String)v).trim());}
			catch (NumberFormatException e) {throw new TagException(name+": '"+v+"' is not a number",e);}
		throw new TagException(name+": "+v+" is not a number");
	}

	/** the definition of this struct: its members, in order */
	private class StructDefinition implements JSupInterface.TagStructDefinition
	{
		private List<String> memberNames()
		{
			synchronized (members) {return new ArrayList<>(members.keySet());}
		}

		@Override
		public int memberCount() {return memberNames().size();}

		@Override
		public JSupInterface.TagStructMemberDefinition getMemberDefinition(int index) throws TagException
		{
			List<String> names=memberNames();
			if (index<0 || index>=names.size()) throw new TagException(name+": member index "+index+" out of range");
			return new MemberDefinition(names.get(index));
		}

		@Override
		public JSupInterface.TagStructMemberDefinition getMemberDefinition(String memberName) throws TagException
		{
			getTagMember(memberName);
			return new MemberDefinition(memberName);
		}

		@Override public int getIndexOf(String memberName) {throw new UnsupportedOperationException("getIndexOf");}
		@Override public String getName() {throw new UnsupportedOperationException("getName");}
		@Override public void addTagCompletitionTo(SortedVector<AEDialog.IDCompletitionProvider.DescriptionAndCompletition> completitions) {throw new UnsupportedOperationException("addTagCompletitionTo");}
	}

	/** the definition of one member: its name */
	private static class MemberDefinition implements JSupInterface.TagStructMemberDefinition
	{
		private final String name;

		MemberDefinition(String name) {this.name=name;}

		@Override public String getName() {return name;}
		@Override public int[] getArrayDims() {throw new UnsupportedOperationException("getArrayDims");}
		@Override public String getDescription() {throw new UnsupportedOperationException("getDescription");}
		@Override public Class getSubObjType() {throw new UnsupportedOperationException("getSubObjType");}
		@Override public JSupInterface.TagStructDefinition getSubTagStructDefinition() {throw new UnsupportedOperationException("getSubTagStructDefinition");}
		@Override public String getTypeName() {throw new UnsupportedOperationException("getTypeName");}
		@Override public int getType() {throw new UnsupportedOperationException("getType");}
		@Override public JSupInterface.TagClassInterface getTagClass() {throw new UnsupportedOperationException("getTagClass");}
		@Override public String getProperty(String key) {throw new UnsupportedOperationException("getProperty");}
	}

	/** an I/O hook: its item */
	private static class IOHook implements JSupInterface.IOHookInfo
	{
		private final String item;

		IOHook(String item) {this.item=item;}

		@Override public String getItem() {return item;}
		@Override public JSupInterface.ChannelInfo getChannelInfo() {throw new UnsupportedOperationException("getChannelInfo");}
		@Override public String getFullItem() {throw new UnsupportedOperationException("getFullItem");}
		@Override public boolean isReadOnly() {throw new UnsupportedOperationException("isReadOnly");}
		@Override public boolean isWriteOnly() {throw new UnsupportedOperationException("isWriteOnly");}
		@Override public boolean isReadWrite() {throw new UnsupportedOperationException("isReadWrite");}
		@Override public Q getValueQuality() {throw new UnsupportedOperationException("getValueQuality");}
		@Override public void setValueQuality(Q quality) {throw new UnsupportedOperationException("setValueQuality");}
	}

	/**
	 * The stand-in TagClassInterface: a name, trend limits, log deadband and log rate. Working
	 * members: getName, getTrendMin, getTrendMax, getLogDeadband, getLogDataMaxRate; the others
	 * are only declared.
	 */
	public static class TagClass implements JSupInterface.TagClassInterface
	{
		private final String name;
		private final Number trendMin,trendMax,logDeadband;
		private final Integer logDataMaxRate;

		/** null: none */
		public TagClass(String name,Number trendMin,Number trendMax,Number logDeadband,Integer logDataMaxRate)
		{
			this.name=name;
			this.trendMin=trendMin;
			this.trendMax=trendMax;
			this.logDeadband=logDeadband;
			this.logDataMaxRate=logDataMaxRate;
		}

		@Override public String getName() {return name;}
		@Override public Number getTrendMin() {return trendMin;}
		@Override public Number getTrendMax() {return trendMax;}
		@Override public Number getLogDeadband() {return logDeadband;}
		@Override public Integer getLogDataMaxRate() {return logDataMaxRate;}
		@Override public Character getPadChar() {throw new UnsupportedOperationException("getPadChar");}
		@Override public String getInitialStringValue() {throw new UnsupportedOperationException("getInitialStringValue");}
		@Override public Number getMinValue() {throw new UnsupportedOperationException("getMinValue");}
		@Override public Number getMinRaw() {throw new UnsupportedOperationException("getMinRaw");}
		@Override public Number getDeadband() {throw new UnsupportedOperationException("getDeadband");}
		@Override public Short getMaxLen() {throw new UnsupportedOperationException("getMaxLen");}
		@Override public JSupInterface.TagStructDefinition getBitFieldDefinition() {throw new UnsupportedOperationException("getBitFieldDefinition");}
		@Override public int getTrendDrawMode() {throw new UnsupportedOperationException("getTrendDrawMode");}
		@Override public Number getMaxValue() {throw new UnsupportedOperationException("getMaxValue");}
		@Override public Number getMaxRaw() {throw new UnsupportedOperationException("getMaxRaw");}
		@Override public int getLogDataType() {throw new UnsupportedOperationException("getLogDataType");}
		@Override public int getIOReadOutOfRangeAction() {throw new UnsupportedOperationException("getIOReadOutOfRangeAction");}
		@Override public Number getInitValue() {throw new UnsupportedOperationException("getInitValue");}
		@Override public String getProperty(String key) {throw new UnsupportedOperationException("getProperty");}
		@Override public String getTagClassNamePath() {throw new UnsupportedOperationException("getTagClassNamePath");}
		@Override public Color getTrendColor() {throw new UnsupportedOperationException("getTrendColor");}
		@Override public UM getUM() {throw new UnsupportedOperationException("getUM");}
		@Override public boolean isFieldCustom(String fieldName) {throw new UnsupportedOperationException("isFieldCustom");}
		@Override public Iterable<JSupInterface.TagRef> tags() {throw new UnsupportedOperationException("tags");}
	}
}
