/*
 * Identifies one aggregated state record by type, package, tag and version, as the hash map key
 * readStateFile builds.
 */
package com.obretor.event.cache;

final class StateEventKey
{
	private int type;
	private String pkg;
	private String tag;
	private int version;
	
	public StateEventKey(int type, String pkg, String tag, int version)
	{
		this.type = type;
		this.pkg = pkg;
		this.tag = tag;
		this.version = version;
	}
	
	@Override
	public final int hashCode()
	{
		// Every key hashes to 1, so map lookups rely on equals alone, which compares all four
		// fields and needs non-null pkg and tag on the other key.
		return 1;
	}

	@Override
	public final boolean equals(Object other)
	{
		boolean result = false;
		if(other instanceof StateEventKey)
		{
			StateEventKey element = (StateEventKey)other;
			if(element.type == this.type 
				&& element.pkg.equals(this.pkg) 
				&& element.tag.equals(this.tag)
				&& element.version == this.version)
			{
				result = true;
			}
		}
		return result;
	}
}
