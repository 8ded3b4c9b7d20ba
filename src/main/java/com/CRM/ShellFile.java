/*
 * One file entry stored as attributes of an XML File element: Path, Size, an optional HASH,
 * LastWriteTime and Dynamic. The element constructor and `saveToXml` read and write the same
 * attribute names.
 */
package com.CRM;

import java.util.Date;

import org.w3c.dom.Element;

public class ShellFile {

	public String Path;	
	public String HASH;
	public Date LastWriteTime;	
	int Size;
	boolean Dynamic;
	
	ShellFile()
	{
	}
	
	ShellFile(Element XFile) {

		// only <File> elements are read
		String nodeName = XFile.getNodeName();		
		// Any other element leaves every field at its default.
		if (nodeName.compareToIgnoreCase("File") != 0)	
			return;

		Path = XFile.getAttribute("Path");
		// A missing or non-numeric Size throws `NumberFormatException`.
		Size = Integer.parseInt(XFile.getAttribute("Size"));
		if (XFile.hasAttribute("HASH"))
		{
			HASH = XFile.getAttribute("HASH");
		}

		LastWriteTime =	Glb.StringToDate(XFile.getAttribute("LastWriteTime"));
		// A missing attribute, or any value other than "true" in any case, gives false.
		Dynamic  = Boolean.parseBoolean(XFile.getAttribute("Dynamic"));		
	}
	
	void saveToXml(Element XFile) {
		XFile.setAttribute("Path", Path);
		XFile.setAttribute("Size", Integer.toString(Size));
		if (HASH != null)		
		{
			XFile.setAttribute("HASH", HASH);
		}
		XFile.setAttribute("LastWriteTime", Glb.DateToString(LastWriteTime));
		XFile.setAttribute("Dynamic", Boolean.toString(Dynamic));
	}		
};
