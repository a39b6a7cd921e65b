/*
 * Extends a message into an ordered list of child messages plus a Terminated flag, with its id set
 * to ActionMessageGroup. ToXmlString writes a MessageGroup element with id and terminated
 * attributes and places each child's own XML inside it in list order. ReadFromXmlString parses the
 * text, returning null on any failure, and ReadFromXmlElement reads each child element through
 * ActionMessage.ReadFromXmlElement. The group's own body is neither written nor read, and hasA and
 * hasAToolMessage check the child ids.
 */
package com.WelraNo.Doodledroid.Messaging;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ActionMessageGroup extends ActionMessage {

	/**
	 * Kept in insertion order, which the XML preserves.
	 */
	public ArrayList<ActionMessage> Messages = new ArrayList<ActionMessage>();

	/**
	 * Written as the terminated attribute; parseBoolean gives false when that attribute is absent.
	 */
	public boolean Terminated = false;

	public ActionMessageGroup( )
	{
		this.id = ActionMessageType.ActionMessageGroup;
	}

	/**
	 * Linear scan of direct children only; entries nested in a child group are not examined.
	 */
	public boolean hasA( int type )
	{
		for( ActionMessage message : Messages )
		{
			if( message.id == type ) return true;
		}
		return false;
	}

	public boolean hasAToolMessage( )
	{
		// Checks Brush, Eraser and Smudge only.
		return hasA( ActionMessageType.DrawingTool_Brush ) || hasA( ActionMessageType.DrawingTool_Eraser ) || hasA( ActionMessageType.DrawingTool_Smudge );
	}

	public static ActionMessageGroup ReadFromXmlString( String xml )
	{
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance( );
		try
		{
			// Refuse DOCTYPE declarations so no external entities are resolved
			builderFactory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
		}
		catch( ParserConfigurationException e )
		{
			// Feature not supported by this parser; continue with its defaults
		}

		Document doc = null;
		DocumentBuilder builder;
		try
		{
			builder = builderFactory.newDocumentBuilder( );
			doc = builder.parse( new InputSource( new StringReader( xml ) ) );
		}
		catch( ParserConfigurationException e )
		{
			e.printStackTrace( );
		}
		catch( SAXException e )
		{
			e.printStackTrace( );
		}
		catch( IOException e )
		{
			e.printStackTrace( );
		}
		if( doc == null ) return null;
		return ReadFromXmlElement( doc.getDocumentElement( ) );
	}

	public static ActionMessageGroup ReadFromXmlElement( Element root )
	{
		ActionMessageGroup group = new ActionMessageGroup( );
		// Replaces the id set by the constructor with the value stored in the XML.
		group.id = Integer.parseInt( root.getAttribute( "id" ) );
		group.Terminated = Boolean.parseBoolean( root.getAttribute( "terminated" ) );
		NodeList items = root.getChildNodes( );
		for( int i = 0; i < items.getLength( ); i++ )
		{
			Element item = (Element) items.item( i );
			ActionMessage message = ActionMessage.ReadFromXmlElement( item );
			group.Messages.add( message );
		}
		return group;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.WelraNo.Doodledroid.Messaging.ActionMessage#ToXmlString()
	 */
	@Override
	public String ToXmlString( )
	{
		String root_tag = "MessageGroup";
		String root_att = "id=\"" + id + "\" terminated=\"" + this.Terminated + "\"";
		String xml = "<" + root_tag + " " + root_att + ">";
		for( ActionMessage m : this.Messages )
		{
			xml += m.ToXmlString( );
		}
		xml += "</" + root_tag + ">";
		return xml;
	}
}
