/*
 * Joins Shared and ConstOperations into one type, adding no members.
 */
package com.selnotia.util;

public interface SharedAccessor
  extends Shared, ConstOperations
{
}
