package com.beltenex.baby;

/**
 * Implementers return a copy of themselves. The result is typed Object, so callers cast it.
 */
public interface CloneObject
{
	/**
	 * Construct and return a copy of the implementing object
	 * 
	 * @return clone of this object
	 */
	Object cloneObject();
}
