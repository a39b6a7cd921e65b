/*
 * Defines a message made of an integer id, a Verb bit mask and a Bundle body, and converts that
 * body to and from SharedPreferences entries and XML text. ToXmlString writes a Message element
 * with one item child per body entry, tagged with its Type name and Key, and ReadFromXmlString
 * parses that form back, uppercasing each Type to find its MessageElementTypes constant. Float
 * arrays travel as Arrays.toString text and are split back by floatArrayFromString. The nested
 * classes hold the id constants with predicates that classify a message by id, and the verb flags
 * that the broadcast hub matches against listener filters.
 */
package com.WelraNo.Doodledroid.Messaging;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ActionMessage {
	
	/**
	 * Message kind, compared against the ActionMessageType constants.
	 */
	public int id;
	/**
	 * Bit flags from Verbs; BroadcastMessageHub overwrites this on every post.
	 */
	public int Verb;
	public Bundle body = new Bundle();
	
	/**
	 * Starts at 1 and folds in each body value's hashCode with a multiplier of 31, so keys
	 * themselves add nothing and an empty body yields 1.
	 */
	public int GetHashCode()
	{
		int hash = 1;
		for (String key : body.keySet())
		{
			hash = hash * 31 + body.get(key).hashCode();
		}
		return hash;
	}
	
	public static ActionMessage FromColor(int color, int target)
	{
		ActionMessage m = new ActionMessage();
		// A target of 1 selects ForegroundColor and any other value selects BackgroundColor.
		m.id = target == 1 ? ActionMessageType.ForegroundColor : ActionMessageType.BackgroundColor;
		m.body.putInt("color", color);
		return m;
	}
	
	public static int ToColor(ActionMessage message)
	{
		// Bundle.getInt returns 0 when there is no "color" entry.
		return message.body.getInt("color");
	}
	
	public boolean IsSynchronized()
	{
		return id == ActionMessageType.Redo || id == ActionMessageType.Undo;
	}
	
	/**
	 * Each entry is stored under slot + "_" + key, so slot "fg" with key "color" becomes
	 * "fg_color". Values of other types, such as float arrays, are skipped, id and Verb are not
	 * written, and the caller must commit or apply the editor.
	 */
	public void WriteToEditor(SharedPreferences.Editor editor, String slot)
	{
		for(String key : this.body.keySet())
		{
			String mKey = slot + "_" + key;
			Object body_item = this.body.get(key);
			if(body_item instanceof String)
			{
				editor.putString(mKey, (String) body_item);
			}
			else if(body_item instanceof Integer)
			{
				editor.putInt(mKey, (Integer) body_item);
			}
			else if(body_item instanceof Float)
			{
				editor.putFloat(mKey, (Float) body_item);
			}
			else if(body_item instanceof Boolean)
			{
				editor.putBoolean(mKey, (Boolean) body_item);
			}
			else if(body_item instanceof Long)
			{
				editor.putLong(mKey, (Long) body_item);
			}
		}
	}
	/**
	 * Rebuilds only the body; id and Verb stay 0. The part of each stored key before its first
	 * underscore is compared to slot, ignoring case, so a slot containing an underscore never
	 * matches.
	 */
	public static ActionMessage ReadFromSharedPreferences(SharedPreferences preferences, String slot)
	{
		ActionMessage message = new ActionMessage();
		Map<String, ?> contents = preferences.getAll();
		for(String key : contents.keySet())
		{
			Object value = contents.get(key);
			// Keys with no underscore carry no slot and are skipped.
			int mark = key.indexOf('_');
			if(mark == -1) continue;
			String m_key = key.substring(0, mark);
			if(m_key.equalsIgnoreCase(slot))
			{
				// The rest after the first underscore becomes the body key, so "fg_my_key" yields
				// "my_key".
				m_key = key.substring(mark + 1);
				if(value instanceof String)
				{
					message.body.putString(m_key, (String) value);
				}
				else if(value instanceof Integer)
				{
					message.body.putInt(m_key, (Integer) value);
				}
				else if(value instanceof Float)
				{
					message.body.putFloat(m_key, (Float) value);
				}
				else if(value instanceof Boolean)
				{
					message.body.putBoolean(m_key, (Boolean) value);
				}
				else if(value instanceof Long)
				{
					message.body.putLong(m_key, (Long) value);
				}
			}
		}
		return message;
	}
	public static ActionMessage ReadFromXmlString(String xml)
	{
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		try {
			// Refuse DOCTYPE declarations so no external entities are resolved
			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser; continue with its defaults
		}
		
		// Stays null when building or parsing fails, since each exception is only printed.
		Document doc = null;
		DocumentBuilder builder;
		try {
			builder = builderFactory.newDocumentBuilder();
			doc = builder.parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Any parse failure therefore returns null rather than throwing.
		if(doc == null) return null;
        return ReadFromXmlElement(doc.getDocumentElement());
	}
	
	public static ActionMessage ReadFromXmlElement(Element root)
	{
		ActionMessage message = new ActionMessage();
		// DOM getAttribute returns an empty string for a missing attribute, and parseInt then
		// throws NumberFormatException.
		message.id = Integer.parseInt(root.getAttribute("id"));
        NodeList items = root.getChildNodes();
        // Every child node is cast to Element, so the input is expected to hold item elements
        // only.
        for(int i = 0; i < items.getLength(); i++)
        {
        	Element item = (Element) items.item(i);
        	MessageElementTypes type;
        	String tag = item.getAttribute("Type");
        	String key = item.getAttribute("Key");
        	String valueInXml = item.getTextContent();
        	// Uppercasing maps the written names onto the enum, for example "FloatArray" to
        	// FLOATARRAY; an unknown name makes valueOf throw IllegalArgumentException.
        	type = MessageElementTypes.valueOf(tag.toUpperCase());

        	switch (type)
        	{
        		case STRING:
        			message.body.putString(key, valueInXml);
        			break;
        		case INTEGER:
        			message.body.putInt(key, Integer.parseInt(valueInXml));
        			break;
        		case FLOAT:
        			message.body.putFloat(key, Float.parseFloat(valueInXml));
        			break;
        		case BOOLEAN:
        			message.body.putBoolean(key, Boolean.parseBoolean(valueInXml));
        			break;
        		case LONG:
        			message.body.putLong(key, Long.parseLong(valueInXml));
        			break;
        		case FLOATARRAY:
					message.body.putFloatArray(key, floatArrayFromString(valueInXml));
					break;
        		default:
        			break;
        	}
        }
        return message;
	}
	
	/**
	 * Builds the XML by string concatenation; keys and values are escaped for XML.
	 */
	public String ToXmlString()
	{
		String root_tag = "Message";
		String root_att = "id=\"" + id + "\"";
		String xml = "<" + root_tag + " " + root_att + ">";
		
		
		// An Integer 5 under key "color" becomes <item Type="Integer" Key="color">5</item>; Verb
		// is not written.
		for(String key : this.body.keySet())
		{
			Object value = this.body.get(key);
			String type = "";
			// String.valueOf is the default text; only float arrays replace it below.
			String value_string = String.valueOf(value);
			if(value instanceof String)
			{
				type = "String";
			}
			else if(value instanceof Integer)
			{
				type = "Integer";
			}
			else if(value instanceof Float)
			{
				type = "Float";
			}
			else if(value instanceof Boolean)
			{
				type = "Boolean";
			}
			else if(value instanceof Long)
			{
				type = "Long";
			}
			else if(value instanceof float[])
			{
				// Produces text such as "[1.0, 2.5]", the form floatArrayFromString expects.
				value_string = Arrays.toString((float[])value);
				type = "FloatArray";
			}
			
			String element_att = "Type=\"" + type + "\" Key=\"" + TextUtils.htmlEncode(key) + "\"";
			String element_tag = "item";

			// Entries whose value is null produce no item element.
			if(value != null) xml += "<" + element_tag + " " + element_att + ">" + TextUtils.htmlEncode(value_string) + "</" + element_tag + ">";
		}
		xml += "</" + root_tag + ">";
		
		return xml;
	}
	
	private static float[] floatArrayFromString(String string)
	{
		// Strips the brackets and splits on ", " to match Arrays.toString, so "[1.0, 2.5]" yields
		// {1.0f, 2.5f}.
		String[]split = string.replace("[", "").replace("]", "").split(", ");
		float[]result = new float[split.length];
		for(int i = 0; i < split.length; i++)
			result[i] = Float.parseFloat(split[i]);
		return result;
	}
	
	/**
	 * The no-argument constructor leaves id at 0, the same value as DrawingTool_Brush.
	 */
	public ActionMessage( ){ }
	public ActionMessage( int id )
	{
		this.id = id;
	}
	
	/**
	 * Message ids; each value is distinct and 13 is not assigned.
	 */
	public static class ActionMessageType
	{
		
		public static final int DrawingTool_Brush = 0;
		public static final int DrawingTool_Eraser = 1;
		public static final int DrawingTool_Smudge = 2;
		
		public static final int StrokePoint = 3;
		public static final int ForegroundColor = 4;
		public static final int BackgroundColor = 5;
		public static final int ActionMessageGroup = 6;
		
		public static final int Clear = 7;
		public static final int Undo = 8;
		public static final int Redo = 9;
		
		public static final int Initialize = 10;
		
		public static final int BrushState = 11;
		
		public static final int ViewSetting = 12;
		
		public static final int ClearState = 14;
		
		public static final int DrawingTool_StampBrush = 15;
		
		public static final int Notify_Undo_State = 16;
		
		public static final int Initialize_Canvas = 17;
		public static final int DrawingTool_Fill = 18;
		public static final int Menu_Item = 19;
		public static final int Notify_Favorite_State = 20;
		public static final int Edge_Swipe_Left = 21;
		public static final int Edge_Swipe_Right = 22;
		
		public static final int Crash = 23;
		public static final int Notify_Ready = 24;
		public static final int Preview_Invalidate = 25;
		public static final int DrawingTool_Airbrush = 30;
		public static final int Make_Brush = 26;
		public static final int Notify_Refresh_Brush_Settings = 27;
		public static final int Edit_Brush = 28;
		public static final int Zoom_Pan = 31;
		public static final int Notify_Tool_Working_state = 29;
		
		
		/**
		 * True for a StrokePoint whose body has "end" set to true, and for any Clear.
		 */
		public static boolean IsDrawingEndMessage(ActionMessage m)
		{
			if(m.id == ActionMessageType.StrokePoint)
			{
				if(m.body.getBoolean("end", false)) return true;
				else return false;
			}
			else if(m.id == ActionMessageType.Clear)
			{
				return true;
			}
			else return false;
		}
		public static boolean IsDrawingMessage(ActionMessage m)
		{
			if(m.id == ActionMessageType.StrokePoint || m.id == ActionMessageType.Clear) return true;
			else return false;
		}
		
		/**
		 * Only Brush, Eraser, Smudge and Fill count; StampBrush and Airbrush do not.
		 */
		public static boolean IsToolMessage(ActionMessage m)
		{
			switch (m.id)
			{
				case ActionMessageType.DrawingTool_Brush:
				case ActionMessageType.DrawingTool_Eraser:
				case ActionMessageType.DrawingTool_Smudge:
				case ActionMessageType.DrawingTool_Fill:
					return true;
				default:
					return false;
			}
		}
		
		/**
		 * Tool ids plus foreground color, background color, brush state and view setting.
		 */
		public static boolean IsSettingMessage(ActionMessage m)
		{
			if(IsToolMessage(m)) return true;
			switch (m.id)
			{
				case ActionMessageType.ForegroundColor:
				case ActionMessageType.BackgroundColor:
				case ActionMessageType.BrushState:
				case ActionMessageType.ViewSetting:
					return true;
				default:
					return false;
			}
		}
		
		/**
		 * Only ForegroundColor counts, not BackgroundColor.
		 */
		public static boolean IsColorMessage(ActionMessage m)
		{
			switch (m.id)
			{
				case ActionMessageType.ForegroundColor:
					return true;
				default:
					return false;
			}
		}
	}
	
	/**
	 * Names match the uppercased Type attribute of each XML item.
	 */
	public enum MessageElementTypes
	{
		STRING,
		INTEGER,
		FLOAT,
		BOOLEAN,
		LONG,
		FLOATARRAY
	}
	
	/**
	 * Powers of two OR-ed into listener filters; the hub delivers when filter & verb is nonzero.
	 * VERB_SINGLE_PURPOSE is -1 with every bit set, so it matches any nonzero filter. VERB_ALL is
	 * 1|2|8|16 = 27, leaving out VERB_ITEM_SELECTED.
	 */
	public static class Verbs
	{
		public static final int VERB_SINGLE_PURPOSE = -1;
		
		public static final int VERB_SETTING_CHANGED = 1;
		public static final int VERB_CANVAS_STATE_CHANGED = 2;
		public static final int VERB_ITEM_SELECTED = 4;
		public static final int VERB_MOTION_EVENT = 8;
		public static final int VERB_APP_EVENT = 16;
		
		public static final int VERB_ALL = VERB_SETTING_CHANGED | VERB_CANVAS_STATE_CHANGED | VERB_MOTION_EVENT | VERB_APP_EVENT;
	}
}
