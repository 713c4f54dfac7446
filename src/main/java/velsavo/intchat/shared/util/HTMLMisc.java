/*
 * Static string helpers for building HTML fragments: substring replacement in a StringBuffer,
 * table rows, option lists and placeholders for null text.
 */
package velsavo.intchat.shared.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class HTMLMisc
{

	public static void replaceSubstring(StringBuffer sb, String str, String replacement)
	{
		int position = 0;
		while ((position = sb.indexOf(str, position)) > -1)
		{
			sb.replace(position, position+str.length(), replacement);
			// Searching resumes after the inserted text, so a replacement that contains str is not
			// matched again; replacing "a" with "aa" in "a" gives "aa" and stops.
			position += replacement.length();
		}
	}
	
	public static String loadReplacements(String str, HashMap<String,String> replacements)
	{
		// Replaces every occurrence of each key in replacements
		// with the corresponding value
		if (str != null) try
		{
			StringBuffer sb = new StringBuffer(str);
			// replace substrings
			if (replacements != null) for (Iterator<Map.Entry<String,String>> iter = replacements.entrySet().iterator(); iter.hasNext(); )
			{
				Map.Entry<String,String> entry = iter.next();
				// Keys are applied in the map's iteration order, so text produced by one key can
				// be rewritten by a later key.
				replaceSubstring(sb, entry.getKey(), entry.getValue());
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Null is returned for null input, or when a replacement throws, as a null key or value
		// does.
		return null;
	}
	public static String addTwoColumnTableRow(String leftColumnText, String rightColumnText, boolean nowrap)
	{
		String nobr 	= "";
		String nobr_cl	= "";
		if (nowrap)
		{
			nobr 	= "<nobr>";
			nobr_cl	= "</nobr>";
		}
		return "<tr><td valign=top align=right>"+nobr+"<u>"+leftColumnText+"</u>"+nobr_cl+"</td><td valign=top>"+rightColumnText+"</td></tr>";
	}
	public static String getNotNullString(String str)
	{
		if (str == null) return "";
		return str;
	}
	
	public static String getNotNullHTMLString(String str)
	{
		// Blank strings also become a non-breaking space, so the HTML cell is never empty.
		if (str == null || str.trim().length() == 0) return "&nbsp;";
		return str;
	}
	
	public static String generateOptions(LinkedHashMap<String,String> lhm, String selected)
	{
		
		// Returns HTML <option/> tags built out of the passed LinkedHashMap
		// It is assumed that the HashMap contains entries where key=key and 
		// value=text
		if (lhm == null || lhm.size() == 0) return "";
		StringBuffer buf = new StringBuffer();
		for (Iterator<Map.Entry<String, String>> iter = lhm.entrySet().iterator(); iter.hasNext(); )
		{
			 Map.Entry<String, String> entry = iter.next();
			 String key = entry.getKey();
			 // Only the key that compareTo finds equal to selected gets the selected attribute; a
			 // null selected marks no option.
			 buf.append("<option value=\""+key+(selected!=null&&key.compareTo(selected)==0?"\" selected":"\"")+">"+entry.getValue()+"</option>");
		}
		return buf.toString();
	}
	
}
