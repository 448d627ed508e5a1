/*
 * Pulls XML through a StAX XMLStreamReader while keeping a chain of ReaderState objects, one per
 * element depth, that tracks which element the wrapper is inside. advance moves along that chain
 * on start and end tags. The child and attribute iterators cached on each state drive advance so a
 * caller can visit matching children and read their text or attributes, and readContent
 * re-serializes a whole subtree as markup. Numeric event types are the StAX constants, such as 1
 * START_ELEMENT, 2 END_ELEMENT, 4 CHARACTERS and 8 END_DOCUMENT.
 */
package com.selnotia.xmlio;

import com.selnotia.util.TextBuffer;
import com.selnotia.util.XmlEscaper;

import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class XmlStreamWrapper
{
  private final XMLStreamReader reader;
  private ReaderState state;
  /**
   * Shared by every text read; each read overwrites it, and callers get a String built from it.
   */
  private final TextBuffer buffer;

  /**
   * Walks the attributes of the element the reader is positioned on, skipping any whose local name
   * is null. While it runs, hasMoreAttributes on its state stays true, which makes currentText and
   * readTextInto return the value at index instead of element text. The flag drops once hasNext
   * finds no more attributes. The iterator is its own Iterator, so an instance gives one pass per
   * reset.
   */
  private class AttributeNameIterator
    implements Iterable, Iterator
  {
    protected boolean started;
    XmlStreamWrapper.ReaderState state;
    int index;
    String currentName;

    void reset()
    {
    
      this.state.hasMoreAttributes = true;
      this.started = false;
      this.index = -1;
      this.currentName = null;
    }

    public boolean hasNext() {
      // started keeps hasNext idempotent: the scan from index+1 runs once per returned name, and
      // nextName clears the flag.
      if (!this.started) {
        this.currentName = null;
        while ((++this.index < XmlStreamWrapper.this.reader.getAttributeCount()) && ((this.currentName = XmlStreamWrapper.this.reader.getAttributeLocalName(this.index)) == null));
        
        this.started = true;
      }
      if (this.currentName == null)
      {
        this.state.hasMoreAttributes = false;}
      
    
      return this.state.hasMoreAttributes;
    }

    public String nextName() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      this.started = false;
      return this.currentName;
    }
    
    String currentValue()
    {
      return XmlStreamWrapper.this.reader.getAttributeValue(this.index);
    }
    
    
	public void remove()
    {
      throw new UnsupportedOperationException();}

    public Iterator iterator() {
      return this;
    }

    AttributeNameIterator(ReaderState _state) {
      this.state = _state;
      reset();
    }

    public Object next() {
      return nextName();
    }
  }
  /**
   * Like the name iterator, but yields enumType constants and skips attributes with no mapping
   * and, when filter is set, any constant other than filter.
   */
  private class AttributeEnumIterator implements Iterable, Iterator {
    private EnumNameMap enumType;
    private boolean started;
    private Enum filter;
    private final XmlStreamWrapper.ReaderState state;
    private int index;
    private Enum current;

    void reset(EnumNameMap _enumType, Enum _filter) {
      this.state.hasMoreAttributes = true;
      this.started = false;
      this.enumType = _enumType;
      this.filter = _filter;
      this.index = -1;
      this.current = null;
    }
    
    String currentValue()
    {
      return XmlStreamWrapper.this.reader.getAttributeValue(this.index);
    }

    public boolean hasNext() {
      if (!this.started) {
        this.current = null;
        while ((++this.index < XmlStreamWrapper.this.reader.getAttributeCount()) && (((this.current = this.enumType.lookup(XmlStreamWrapper.this.reader.getAttributeLocalName(this.index))) == null) || ((this.filter != null) && (this.current != this.filter))));


        this.started = true;
      }
      // The scan can stop at the end of the list with current still holding a constant that failed
      // the filter, so exhaustion is decided by the index.
      if (this.index >= XmlStreamWrapper.this.reader.getAttributeCount()) {
        this.current = null;
      }
      if (this.current == null) {
        this.state.hasMoreAttributes = false;
      }
 
      return this.state.hasMoreAttributes;
    }

    public Enum nextEnum() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      this.started = false;
      return this.current;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public Iterator iterator()
    {
      return this;
    }

    AttributeEnumIterator(XmlStreamWrapper.ReaderState _state, EnumNameMap _enumType, Enum _filter) {
      this.state = _state;
      reset(_enumType, _filter);
    }

    public Object next() {
      return nextEnum();
    }
  }
  /**
   * Yields the local name of each direct child element of its state's element.
   */
  private class ChildNameIterator implements Iterable, Iterator {
    private boolean started;
    private final XmlStreamWrapper.ReaderState state;
    String name;

    void reset() {
      this.started = false;
    }

    /**
     * An advance that enters a direct child returns this state with eventType 1. Events inside a
     * child the caller leaves unread return the child's state and are skipped until that child
     * ends. The loop stops when this element's END_ELEMENT clears hasMoreEvents. On a match the
     * wrapper has already moved into the child, ready for text or attribute reads.
     */
    public boolean hasNext() {
      try {
        if (!this.started) {
          while (this.state.hasMoreEvents && ((XmlStreamWrapper.this.advance() != this.state) || (this.state.eventType != 1) || ((this.name = XmlStreamWrapper.this.reader.getLocalName()) == null)));
        }
        this.started = true;
        if (!this.state.hasMoreEvents) {
          this.state.consumed = false;
        }
        return this.state.hasMoreEvents;
      } catch (XMLStreamException e) {
        throw new UndeclaredThrowableException(e);
      }
    }

    public String nextName() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      this.started = false;
      return this.name;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public Iterator iterator() {
      return this;
    }

    ChildNameIterator(XmlStreamWrapper.ReaderState _state) {
      this.state = _state;
      reset();
    }

    public Object next() {
      return nextName();
    }
  }
  /**
   * Same walk as ChildNameIterator, but maps each child name through enumType and skips unmapped
   * names and, with a filter, other constants.
   */
  private class ChildEnumIterator implements Iterable, Iterator {
    private EnumNameMap enumType;
    private boolean started;
    private Enum filter;
    private final XmlStreamWrapper.ReaderState state;
    Enum current;

    void reset(EnumNameMap _enumType, Enum _filter) {
      this.started = false;
      this.enumType = _enumType;
      this.filter = _filter;
    }

    public boolean hasNext() {
      try {
        if (!this.started) {
          while (this.state.hasMoreEvents && ((XmlStreamWrapper.this.advance() != this.state) || (this.state.eventType != 1) || ((this.current = this.enumType.lookup(XmlStreamWrapper.this.reader.getLocalName())) == null) || ((this.filter != null) && (this.current != this.filter))));
        
        }

        this.started = true;
        if (!this.state.hasMoreEvents) {
          this.state.consumed = false;
        }
        return this.state.hasMoreEvents;
      } catch (XMLStreamException e) {
        throw new UndeclaredThrowableException(e);
      }
    }

    public Enum nextEnum() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      this.started = false;
      return this.current;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public Iterator iterator() {
      return this;
    }

    ChildEnumIterator(XmlStreamWrapper.ReaderState _state, EnumNameMap _enumType, Enum _filter) {
      this.state = _state;
      reset(_enumType, _filter);
    }

    public Object next() {
      return nextEnum();
    }
  }

  /**
   * Created when a depth is first entered and reused, with its cached iterators, for every later
   * element at that depth. hasMoreEvents is true while its element is open, and hasMoreAttributes
   * while an attribute iteration runs on it.
   */
  private class ReaderState
  {
    final XmlStreamWrapper.ReaderState parent;
    XmlStreamWrapper.ReaderState firstChild;
    int eventType;
    XmlStreamWrapper.ChildEnumIterator childEnumIter;
    XmlStreamWrapper.ChildNameIterator childNameIter;
    boolean consumed;
    XmlStreamWrapper.AttributeEnumIterator attrEnumIter;
    XmlStreamWrapper.AttributeNameIterator attrNameIter;
    boolean hasMoreAttributes;
    boolean hasMoreEvents;

    ReaderState(XmlStreamWrapper.ReaderState _parent)
    {
      this.firstChild = null;
      this.eventType = -1;
      this.childEnumIter = null;
      this.childNameIter = null;
      this.consumed = false;
      this.attrEnumIter = null;
      this.attrNameIter = null;
      this.hasMoreAttributes = false;
      this.hasMoreEvents = true;
      this.parent = _parent;
    }
  }

  XmlStreamWrapper(InputStream is, XMLInputFactory factory)
    throws XmlException
  {
    try
    {
      this.state = new ReaderState(null);
      this.buffer = new TextBuffer();
      this.reader = factory.createXMLStreamReader(is);

      int event = 0;
      while ((event = this.reader.next()) != 1);
      this.state.eventType = event;
    } catch (XMLStreamException e) {
      throw new XmlException(e);
    }
  }

  void close() throws XmlException {
    try {
      // Closing an XMLStreamReader leaves the InputStream it was created from open.
      this.reader.close();
    } catch (XMLStreamException e) {
      throw new XmlException(e);
    }
  }

  Iterable childElements(EnumNameMap type) {
    return childElements(type, null);
  }

  /**
   * Resets and returns the state's cached iterator, so a second call at the same depth restarts
   * the same object instead of creating an independent one.
   */
  Iterable childElements(EnumNameMap type, Enum elemFilter) {
    if (this.state.consumed) {
      throw new AssertionError();
    }
    if (this.state.childEnumIter == null) {
      this.state.childEnumIter = new ChildEnumIterator(this.state, type, elemFilter);
    } else
      this.state.childEnumIter.reset(type, elemFilter);
    return this.state.childEnumIter;
  }

  Iterable childNames() {
    if (this.state.consumed) {
      throw new AssertionError();
    }
    if (this.state.childNameIter == null) {
      this.state.childNameIter = new ChildNameIterator(this.state);
    } else
      this.state.childNameIter.reset();
    return this.state.childNameIter;
  }

  Iterable attributeEnums(EnumNameMap type) {
    return attributeEnums(type, null);
  }

  /**
   * Throws AssertionError while an earlier attribute iteration on this state is unfinished.
   * Clearing attrNameIter makes currentText read values through this iterator.
   */
  Iterable attributeEnums(EnumNameMap type, Enum elemFilter) {
    if (this.state.hasMoreAttributes) {
      throw new AssertionError();
    }
    this.state.attrNameIter = null;
    if (this.state.attrEnumIter == null) {
      this.state.attrEnumIter = new AttributeEnumIterator(this.state, type, elemFilter);
    } else
      this.state.attrEnumIter.reset(type, elemFilter);
    return this.state.attrEnumIter;
  }

  /**
   * Same guard as attributeEnums; clearing attrEnumIter makes currentText read through the name
   * iterator.
   */
  Iterable attributeNames() {
    if (this.state.hasMoreAttributes) {
      throw new AssertionError();
    }
    this.state.attrEnumIter = null;
    if (this.state.attrNameIter == null) {
      this.state.attrNameIter = new AttributeNameIterator(this.state);
    }else
      this.state.attrNameIter.reset();
    return this.state.attrNameIter;
  }

  /**
   * During attribute iteration this returns the current attribute's value, preferring the enum
   * iterator. Otherwise it reads element text, which needs the reader on a START_ELEMENT and
   * consumes input through the matching END_ELEMENT.
   */
  String currentText()
    throws XmlException
  {
    if (this.state.hasMoreAttributes)
    {//属性
    	if(this.state.attrEnumIter!=null)
    		return this.state.attrEnumIter.currentValue();
    	else if(this.state.attrNameIter!=null)
    		return this.state.attrNameIter.currentValue();
    	else
    		return this.state.attrEnumIter.currentValue();
    }
    
    readTextInto(this.buffer);
    return this.buffer.toString();
  }

  String readElementText()
    throws XmlException
  {
	  if (this.state.hasMoreAttributes)
	    {
	      return currentText();
	    }
	    
    readTextInto(this.buffer);
    return this.buffer.toString();
  }
  /**
   * Row 0 holds the entity references, row 1 the characters they replace, matched by column.
   */
  private String[][] entities={{"&amp;","&lt;","&gt;","&apos;","&quot;"},{"&","<",">","'","\""}};
  
  /**
   * Replaces each of & < > ' " with its entity in one pass, so "a<b" becomes "a&lt;b" and an
   * existing "&amp;" becomes "&amp;amp;", then hands the result to XmlEscaper.escape; null yields
   * "".
   */
  private String escape(String text)
	{
	    if(text==null)return "";
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < text.length(); i++)
		{
			boolean matched = false;
			for(int k = 0; k < entities[1].length; k++)
			{
				if(text.charAt(i) != entities[1][k].charAt(0))
					continue;
				sb.append(entities[0][k]);
				matched = true;
				break;
			}

			if(!matched)
				sb.append(text.charAt(i));
		}
    
		text=sb.toString();
    return XmlEscaper.escape(text,true);
	}
  /**
   * Re-serializes the current element and its subtree, starting on its START_ELEMENT. It uses
   * reader.next directly, so nested elements never touch the ReaderState chain. A stream error is
   * printed and rethrown as XmlException.
   */
  String readContent(HashMap<String,String> relIds) throws XmlException{
	    HashMap namespaces=new HashMap();
	    String startLocalName = reader.getLocalName();
	    String startNS = reader.getNamespaceURI();
	    String startPrefix = reader.getPrefix();
	     		
	    TextBuffer out=new TextBuffer();
	    writeStartElement(out,namespaces,relIds);
        // flag counts the open elements of the subtree; it returns to 0 when the starting element
        // ends.
        int flag=1;
        
		// each entry is depth*100, plus 1 once a child is written; a multiple of 100 means the start tag is still open
		java.util.Stack stack=new java.util.Stack();
		stack.push(flag*100);
		try{
	      while (reader.hasNext() && flag>0)
	      {
	    	  int event=reader.next();
	    	  // A child start first closes the parent's pending start tag with ">" and marks the
	    	  // parent's entry. Example: "<a><b/>x</a>" gives "<a><b />x</a>": b's entry stays 200
	    	  // until its end, giving " />", and a's entry becomes 101, giving "</a>".
	    	  if (event == XMLStreamReader.START_ELEMENT)
					{	
	    		       int v=(int)stack.pop();
	    		       stack.push(v%100==0 ? v+1 : v);
						if(v%100==0)						
							out.append( ">" );
	    		       
	    			   flag++;
	    	    	   stack.push(flag*100);
	    	    	   writeStartElement(out,namespaces,relIds);
									
					}
					
					if (event == XMLStreamReader.CHARACTERS || event == XMLStreamReader.CDATA || event == XMLStreamReader.ENTITY_REFERENCE)
					{  //获取XML元素文本
						
					   int v=(int)stack.pop();
					   stack.push(v%100==0 ? v+1 : v);
					   if(v%100==0)						
							out.append( ">" );
						
						String ss = reader.getText();
						// Whitespace-only text has already closed the pending start tag but is not
						// written, so "<a> </a>" becomes "<a></a>".
						if(ss.trim().equals(""));
						else
							out.append(escape(ss));						
					
					}
					if (event == XMLStreamReader.END_ELEMENT)
					{
					       flag--;
					       int v=(int)stack.pop();
						   if(v%100==0){	
							   out.append( " />" );
						   }
						   else{						
							   String localname = reader.getLocalName();
							   String prefix = reader.getPrefix();
							                 if (prefix != null && prefix.length() > 0) {
							                      localname = prefix + ":" + localname;
							                 }
							out.append( "</" + localname + ">");
						   }
						// The nested events were read without touching the ReaderState chain, so
						// leaveElement is what returns the wrapper to the parent depth.
						if(flag==0)
						{
							leaveElement(event);
							break;
						}
									
					}
	    	  
	      }
        }catch(XMLStreamException e){
        	e.printStackTrace();
        	throw new XmlException(e);
        }
        return out.toString();
  }
  
  /**
   * namespaces is cleared here, so every prefixed element redeclares its own prefix; an unprefixed
   * element gets no declaration, so a default namespace is not written.
   */
  void writeStartElement( TextBuffer tb,HashMap<String,String> namespaces,HashMap<String,String> relIds) {

		 String localname = reader.getLocalName();
		 String ns = reader.getNamespaceURI();
		 String prefix = reader.getPrefix();
		 if(prefix!=null&&prefix.length()==0)prefix=null;
		 if (prefix != null)
         {
         	localname = prefix + ":" + localname;
         }

		 tb.append( "<" + localname);
		 namespaces.clear();
		 if(prefix!=null) {
			 tb.append(" xmlns:"+prefix+"=\""+ns+"\"");
			namespaces.put(prefix, ns);
		 }

		 writeAttributes(tb,namespaces,relIds);
  }
   
  /**
   * An attribute prefix is declared only if this element has not declared it yet. r:id values,
   * matched ignoring case, are recorded in relIds with the value as both key and value.
   */
  void writeAttributes(TextBuffer tb,HashMap<String,String> namespaces,HashMap<String,String> relIds)
    {
      int attcount = reader.getAttributeCount();
      
      for (int i = 0; i < attcount; i++)
      {
        String prefix = reader.getAttributePrefix(i);
        if(prefix!=null&&prefix.length()==0)prefix=null;
        String attrLocalName = reader.getAttributeLocalName(i);
        String value = reader.getAttributeValue(i);
        String ns = reader.getAttributeNamespace(i);         
        if (prefix != null)
        {
        	if(!namespaces.containsKey(prefix))
        		tb.append( " xmlns:"+prefix+"=\""+ns+"\"");
        	namespaces.put(prefix, ns);
        	attrLocalName=prefix+":"+attrLocalName;
        }
        
        if(attrLocalName.equalsIgnoreCase("r:id"))
		{
		 relIds.put(value, value);
		}
        tb.append( " " + attrLocalName + "=\"" + escape(value)
			              + "\"");
      }

    }
  


  /**
   * During attribute iteration this copies the current attribute value and does not move the
   * reader. Otherwise the reader must be on START_ELEMENT. Character, whitespace, entity-reference
   * and CDATA events up to END_ELEMENT are appended, comments and processing instructions are
   * skipped, and a nested element or end of document raises an error. leaveElement then moves the
   * wrapper back to the parent depth.
   */
  void readTextInto(TextBuffer tbuf)
    throws XmlException
  {
    try
    {
      if (this.state.hasMoreAttributes)
      {//属性
    	if(this.state.attrEnumIter!=null)
    		tbuf.setText(this.state.attrEnumIter.currentValue());
    	else if(this.state.attrNameIter!=null)
    		tbuf.setText(this.state.attrNameIter.currentValue());
        return;
      }
      //元素
      if (this.reader.getEventType() != 1) {
        throw new XMLStreamException("parser must be on START_ELEMENT to read next text", this.reader.getLocation());
      }

      tbuf.clear();
      int event = 0;
      while ((event = this.reader.next()) != 2) {
        switch (event)
        {
        case 3:
        case 5:
          break;
        case 1:
          throw new XMLStreamException("element text content may not contain START_ELEMENT", this.reader.getLocation());
        case 4:
        case 6:
        case 9:
        case 12:
          tbuf.appendChars(this.reader.getTextCharacters(), this.reader.getTextStart(), this.reader.getTextLength());
          break;
        case 8:
          throw new XMLStreamException("unexpected end of document when reading element text content", this.reader.getLocation());
        case 7:
        case 10:
        case 11:
        default:
          throw new XMLStreamException("Unexpected event type " + event, this.reader.getLocation());
        }
      }
      leaveElement(event);
    }
    catch (XMLStreamException e) {
      throw new XmlException(e);
    }
  }

  /**
   * Returns the state that was current before the event. On a start tag that is the parent, now
   * stamped with eventType 1, while the wrapper moves into the child; on an end tag it is the
   * state being left; for any other event it is the current state, stamped with that event.
   */
  private ReaderState advance()
    throws XMLStreamException
  {
    int event = this.reader.next();
    switch (event) {
    case 2:
      return leaveElement(event);
    case 1:
      return enterElement(event);
    }
    this.state.eventType = event;
    return this.state;
  }

  private ReaderState enterElement(int event)
  {
    ReaderState result = this.state;
    result.eventType = event;
    // The child state is built once per depth and reused, so hasMoreEvents must be set true again
    // on each entry.
    if (this.state.firstChild == null) {
      this.state.firstChild = new ReaderState(this.state);
    }
    this.state = this.state.firstChild;
    this.state.hasMoreEvents = true;
    return result;
  }

  /**
   * Marks the element finished so its child iterators stop and ends any attribute iteration before
   * stepping to the parent; after the document element the state becomes null.
   */
  private ReaderState leaveElement(int event) {
    ReaderState result = this.state;
    this.state.hasMoreEvents = false;
    this.state.eventType = event;
    this.state.consumed = false;
    this.state.hasMoreAttributes = false;
    this.state = this.state.parent;
    return result;
  }
}
