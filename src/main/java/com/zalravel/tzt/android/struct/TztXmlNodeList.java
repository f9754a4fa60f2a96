/*
 * Holds TztXmlNode items in a public ArrayList; if nodes is set to null, each method acts on an
 * empty list, and get returns null for any index outside 0 to count()-1.
 */
package com.zalravel.tzt.android.struct;

import java.util.ArrayList;

public class TztXmlNodeList
{

	public ArrayList<TztXmlNode> nodes = null;
	public TztXmlNodeList()
	{
		nodes = new ArrayList<TztXmlNode>();
	}

	public void add(TztXmlNode value)
	{
		if (nodes != null)
		{
			nodes.add(value);
		}
	}

	public void clear()
	{
		if (nodes != null)
		{
			nodes.clear();
		}
	}

	public TztXmlNode get(int i)
	{
		TztXmlNode node = null;
		if (nodes != null && i >= 0 && i < this.count())
		{
			node = nodes.get(i);
		}
		return node;
	}

	public int count()
	{
		if (nodes != null)
		{
			return nodes.size();
		}
		else
		{
			return 0;
		}
	}
}
