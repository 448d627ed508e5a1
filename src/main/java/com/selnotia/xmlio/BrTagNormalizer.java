/*
 * Repairs an XML string in which elements are left open by bare break tags, using a hand-written
 * scanner instead of an XML parser. normalizeBrTags first scans the text into a tree of Node
 * objects with parseElement. It then collects the elements that never got a closing tag and, with
 * replaceBrTags, rewrites each one's closed parent so that "<br>" and "<BR>" become "<br />". It
 * rescans the result and returns it only if nothing is left open, otherwise null; a closing tag
 * that matches neither the open element nor its parent throws a RuntimeException.
 */
package com.selnotia.xmlio;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.EngineContext;

import java.util.ArrayList;

public class BrTagNormalizer
{
	/**
	 * Example: "<p>a<br>b</p>" scans as p holding an unclosed br, because "</p>" closes p through
	 * the parent branch of parseElement; p's span is rewritten to "<p>a<br />b</p>", the rescan
	 * finds nothing open, and that string is returned.
	 */
	public String normalizeBrTags(String xmlString )
	{
		String strNNA = null;

		CharBuffer xmlBuf = new CharBuffer( new EngineContext() );
		xmlBuf.setText( xmlString );

		Node rootNode = new Node();

		int xmlLen = xmlBuf.length;
		// Each call returns the position of the last '>' it consumed, or the last index when no
		// tag remains, which becomes the next start.
		for( int curPos = 0; curPos < xmlLen - 1; )
		{
			// Each call returns the index of the last '>' it consumed, or the last index once no
			// '<' remains.
			curPos = parseElement( xmlBuf, curPos, rootNode, null );
		}

		// Filled in depth-first order, parents before their children.
		ArrayList unclosedNodeList = new ArrayList();

		collectOpenNodes( rootNode, unclosedNodeList );
		int nElems = unclosedNodeList.size();

		xmlBuf.position = 0;
		CharBuffer xmlBufNNA = new CharBuffer( new EngineContext() );
		xmlBufNNA.setText( xmlBuf.toString() );
		if( nElems > 0 )
			replaceBrTags( xmlBufNNA, unclosedNodeList );
		strNNA = xmlBufNNA.toString();

		xmlLen = xmlBufNNA.length;
		Node rootNodeNNA = new Node();
		for( int curPos = 0; curPos < xmlLen - 1; )
		{
			curPos = parseElement( xmlBufNNA, curPos, rootNodeNNA, null );
		}

		ArrayList unclosedNodeListNNA = new ArrayList();

		collectOpenNodes( rootNodeNNA, unclosedNodeListNNA );
		nElems = unclosedNodeListNNA.size();
		// Null means the rewrite left something open, as with "<p><x>a</p>", where x is not a
		// break tag and stays unclosed after the rescan.
		if( nElems == 0 )
		{
			return strNNA;
		}
		return null;
	}

	/**
	 * For each unclosed node, splices its parent's recorded span back into the buffer with the
	 * exact forms "<BR>" and "<br>" made self-closing; other spellings such as "<Br>" stay as they
	 * are. The second substring argument is a count, so the prefix ends just before the parent's
	 * '<' (startPos - 1) and the suffix starts after the '>' at closeEnd.
	 */
	private void replaceBrTags( CharBuffer xBuf, ArrayList unclosedNodeList )
	{
		for( int i = unclosedNodeList.size() - 1; i >= 0; --i )
		{
			Node node = (Node) unclosedNodeList.get( i );

			Node theNode = node.parent;

			if( theNode != null && theNode.startPos != -1 && theNode.closeEnd != -1
			        && !isCoveredByOther( unclosedNodeList, i, theNode ) )
			{
				StringBuilder oldSb = new StringBuilder();
				String gangRan1 = xBuf.substring( 0, theNode.startPos - 1 );
				String gangRan2 = xBuf.substring( theNode.closeEnd + 1, xBuf.length - theNode.closeEnd - 1 );

				oldSb.append( gangRan1 );
				String newc = theNode.content.replaceAll( "<BR>", "<br />" ).replaceAll( "<br>", "<br />" );
				oldSb.append( newc );
				oldSb.append( gangRan2 );

				xBuf.setText( oldSb.toString() );
			}
		}
	}

	/**
	 * True when another entry makes this rewrite redundant: either the same parent at a lower
	 * index, so a shared parent is rewritten once, or a different closed parent whose span
	 * encloses this one.
	 */
	private boolean isCoveredByOther( ArrayList unclosedNodeList, int idx, Node theNode )
	{
		for( int j = 0; j < unclosedNodeList.size(); j++ )
		{
			Node other = ((Node) unclosedNodeList.get( j )).parent;
			if( j == idx || other == null || other.startPos == -1 || other.closeEnd == -1 )
				continue;
			if( other == theNode ? j < idx
			        : other.startPos <= theNode.startPos && other.closeEnd >= theNode.closeEnd )
				return true;
		}
		return false;
	}

	/**
	 * The root sentinel has a null tag name and is never added; "xml" and "?xml" declarations are
	 * left out because they have no closing tag.
	 */
	private void collectOpenNodes( Node rootNode, ArrayList unclosedNodeList )
	{
		String nodeName = rootNode.tagName;
		if( nodeName != null && rootNode.closeEnd == -1 && !nodeName.equalsIgnoreCase( "xml" )
		        && !nodeName.equalsIgnoreCase( "?xml" ) )
		{
			unclosedNodeList.add( rootNode );
		}
		int nElems = rootNode.children.size();
		for( int i = 0; i < nElems; i++ )
		{
			Node node = (Node) rootNode.children.get( i );
			collectOpenNodes( node, unclosedNodeList );
		}
	}

	/**
	 * Reads one tag at or after strPos under curNode. A closing tag closes curNode or, failing
	 * that, curNode's parent, which leaves curNode unclosed. An opening tag becomes a child Node
	 * and, unless it self-closes, recursion continues into it until it closes, then over its
	 * following siblings until curNode closes.
	 */
	private int parseElement( CharBuffer xBuf, int strPos, Node curNode, String explictNodeName )
	{

		short nodeStartC = (short) '<';
		short nodeEndC = (short) '>';
		short attrEndC = (short) ' ';

		int curos = xBuf.position;
		xBuf.position = strPos;
		int nodeStartPos = xBuf.indexOf( nodeStartC );
		if( nodeStartPos < 0 )
			return xBuf.length - 1;
		xBuf.position = nodeStartPos;
		int nodeEndPos = xBuf.indexOf( nodeEndC );
		int attrEndPos = xBuf.indexOf( attrEndC );
		String nodeName;
		// The search starts at strPos, so the later test that the hit lies before nodeEndPos keeps
		// a "/>" of a later tag from being taken for this one.
		int nodeExplicitEndPos = indexOfSequence( xBuf, "/>", strPos );

		int nextStartPos;
		if( nodeStartPos < nodeEndPos )
		{
			// The name ends at a space inside the tag, or else at '>': "<w:p a=\"1\">" gives
			// "w:p".
			if( attrEndPos > 0 && attrEndPos < nodeEndPos )
				nodeName = xBuf.substring( nodeStartPos + 1, attrEndPos - nodeStartPos - 1 );
			else
				nodeName = xBuf.substring( nodeStartPos + 1, nodeEndPos - nodeStartPos - 1 );
		} else
		{
			nextStartPos = nodeEndPos;
			return nextStartPos;
		}

		if( nodeName.charAt( 0 ) == '/' )
		{
			// Names compare ignoring case. With the opening '<' at s, startPos is s+1, so the
			// count closeEnd - startPos + 2 makes content run from s through this '>'.
			if( nodeName.equalsIgnoreCase( "/" + curNode.tagName ) )
			{
				curNode.closeStart = -1;
				curNode.closeEnd = nodeEndPos;
				int nLen = curNode.closeEnd - curNode.startPos + 2;
				curNode.content = xBuf.substring( curNode.startPos - 1, nLen );
				if( nodeName.equalsIgnoreCase( "/xml" ) )
				{
					curNode.closeStart = -1;
				}
				return nodeEndPos;
			} else if( curNode.parent != null && curNode.parent.tagName != null
			        && nodeName.equalsIgnoreCase( "/" + curNode.parent.tagName ) )
			{
				curNode.parent.closeStart = -1;
				curNode.parent.closeEnd = nodeEndPos;
				int nLen = curNode.parent.closeEnd - curNode.parent.startPos + 2;
				curNode.parent.content = xBuf.substring( curNode.parent.startPos - 1, nLen );
				return nodeEndPos;
			} else
			{
				throw new RuntimeException( "xml no pair!" );
			}
		} else
		{

			Node newNode = new Node( curNode );
			newNode.tagName = nodeName;
			newNode.startPos = nodeStartPos + 1;
			newNode.tagEnd = attrEndPos;

			// The sequence search returns one less than the '/' index p, so the count closeEnd -
			// startPos + 4 equals p - s + 2, and content runs from '<' at s through the '>' at
			// p+1.
			if( nodeExplicitEndPos > 0 && nodeExplicitEndPos < nodeEndPos )
			{
				newNode.closeStart = -1;
				newNode.closeEnd = nodeExplicitEndPos;
				int nLen = newNode.closeEnd - newNode.startPos + 4;
				newNode.content = xBuf.substring( newNode.startPos - 1, nLen );

				if( nodeName.equalsIgnoreCase( "o:lock" ) )
				{
					newNode.closeStart = -1;
				}
				return nodeEndPos;
			}

			// Once newNode closes, later tags are parsed as siblings against curNode, and control
			// returns as soon as curNode itself closes.
			int nextPos = nodeEndPos;
			while( !(xBuf.length == nextPos + 1) )
			{
				if( curNode.closeEnd == -1 )
				{
					if( newNode.closeEnd == -1 )
					{
						nextPos = parseElement( xBuf, nextPos, newNode, nodeName );
					} else
					{
						nextPos = parseElement( xBuf, nextPos, curNode, nodeName );
						if( curNode.closeEnd != -1 )
						{
							return nextPos;
						}
					}
				} else
				{
					return nextPos;
				}
			}
			return nextPos;
		}
	}

	/**
	 * Returns the index of the sequence's last character minus its length, which for "/>" is one
	 * before the '/', or -1 when a character is missing. On a gap the search restarts just past
	 * the previous hit: in "a/b/>" the '/' at 1 is followed by a '>' at 4, so the search restarts
	 * at 2, matches 3 and 4, and returns 2.
	 */
	private int indexOfSequence( CharBuffer xBuf, String seq, int pos )
	{
		int curos = xBuf.position;
		int nextPos = pos;
		int pos1 = -1;

		int xBufLen = xBuf.length;

		int seqLen = seq.length();

		int i = 0;
		while( i < seqLen )
		{
			xBuf.position = nextPos;
			int found = indexOfChar( xBuf, (short) seq.charAt( i ) );
			if( found == -1 )
			{
				return -1;
			}
			if( found != pos1 + 1 && i != 0 )
			{
				// characters are not adjacent: restart the match after the previous hit
				nextPos = pos1 + 1;
				i = 0;
				continue;
			}
			nextPos = found;
			pos1 = found;
			if( i == seqLen - 1 )
			{
				return found - seqLen;
			}
			i++;
		}
		return -1;
	}

	private final int indexOfChar( CharBuffer xBuf, short c )
	{
		int pos = xBuf.position;
		while( pos < xBuf.length )
		{
			if( xBuf.chars[pos] == c )
				return pos;
			pos++;
		}
		return -1;
	}

	/**
	 * startPos is one past the opening '<', closeEnd is the index of the final '>', and -1 means
	 * unset. The no-argument constructor builds the root sentinel at depth -1; the other
	 * constructor links the node into its parent's children, so top-level tags sit at depth 0.
	 */
	public static class Node
	{
		final Node parent;
		String tagName;
		String content;
		int startPos = -1;
		int tagEnd = -1;
		int closeStart = -1;
		int closeEnd = -1;
		int depth = -1;

		ArrayList children = new ArrayList();

		public Node()
		{
			parent = null;
		}

		public Node( Node aParent )
		{
			parent = aParent;
			depth = parent.depth + 1;
			parent.children.add( this );
		}

		@Override
		public String toString()
		{
			return depth + " " + tagName + " pos1 " + startPos + " pos2 " + tagEnd + " end1 " + closeStart + " end2 "
			        + closeEnd;
		}
	}
}
