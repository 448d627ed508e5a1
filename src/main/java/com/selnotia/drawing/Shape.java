package com.selnotia.drawing;

import com.selnotia.opc.Relationships;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.ShapeObject;
import com.selnotia.spreadsheet.ShapeText;
import com.selnotia.style.DoubleRect;
import com.selnotia.style.RgbColor;
import com.selnotia.style.WrapLayout;
import com.selnotia.style.TransformedColor;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.MutableBase;
import com.selnotia.util.Mutable;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * A drawing shape: its anchor on the sheet, its kind and format, its text, its numbered
 * properties and the attributes kept from the file (names, hyperlink, macro, raw XML parts).
 */
public class Shape extends MutableBase {

	protected ShapeModel model;

	public DrawingOwner sheet;

	public Drawing drawing;

	public ShapeGroup parent;

	/**
	 * Group the shape is painted with.
	 */
	public ShapeGroup group;

	public ShapeLayer layer;

	public ShapeGroup container;

	public ShapeObject object;

	public ShapeObject shapeObject;

	public ShapeObject content;

	public ShapeObject owner;

	public ShapeText text;

	public ShapeText shapeText;

	public ShapeText textObject;

	public ShapeText textData;

	public TextFrame textFrame;

	public AnchorData anchorData;

	public FormatCacheBase formatCache = new FormatCacheBase();

	public Relationships relationships;

	public Header header;

	public Object info;

	public short kind;

	public short type;

	public short subtype;

	public short shapeType;

	public short objectType;

	public short category;

	public boolean topLevel = true;

	public Boolean hidden = Boolean.FALSE;

	public Boolean parsed;

	public Boolean hasText;

	public Boolean alternateContent;

	public String requiresPrefix;

	public String requiresNamespace;

	public String description;

	public String macro;

	public String textLink;

	public String presetName;

	public String customGeometryXml;

	public String styleXml;

	public String spPrXml;

	/**
	 * The XML of the shape as read, written back unchanged.
	 */
	public String rawXml;

	public String hyperlink;

	public String hyperlinkTooltip;

	public int hyperlinkType;

	private int shapeId;

	private String plainText;

	private ShapeAnchor anchor;

	private Object originalAnchor;

	private Object anchorFormat;

	private Object properties;

	private DrawObject record;

	private Bounds bounds;

	private boolean deleted;

	private boolean active;

	private boolean indexed;

	private boolean autoLayoutLeftToRight = true;

	private boolean valid;

	private int editCount;

	private RgbColor fillColor;

	private RgbColor lineColor;

	private TransformedColor fillTransform;

	private TransformedColor lineTransform;

	private final HashMap<Short, Object> numberedProperties = new HashMap<Short, Object>();

	private final ShapeFormat format = new ShapeFormat();

	private final GroupInfo groupInfo = new GroupInfo();

	protected Shape() {
	}

	protected Shape(Shape source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	protected Shape(ShapeModel model, ShapeAnchor anchor, short kind) {
		this.model = model;
		this.anchor = anchor;
		this.kind = kind;
	}

	protected Shape(ShapeModel model, int shapeId, ShapeGroup parent, short kind, boolean topLevel) {
		this.model = model;
		this.shapeId = shapeId;
		this.parent = parent;
		this.kind = kind;
		this.topLevel = topLevel;
	}

	/**
	 * A new shape of this shape's own class, made through its no-argument constructor. Subclasses
	 * without further state of their own use this copy; others override it.
	 */
	protected Mutable cloneFor(CopyInfo copyInfo) {
		try {
			Constructor<? extends Shape> constructor = getClass().getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected Mutable newCopy(CopyInfo copyInfo) {
		return cloneFor(copyInfo);
	}

	@Override
	protected void copyFrom(Const source, CopyInfo copyInfo) {
		super.copyFrom(source, copyInfo);
		Shape other = (Shape) source;
		model = other.model;
		sheet = other.sheet;
		drawing = other.drawing;
		layer = other.layer;
		group = other.group;
		parent = other.parent;
		container = other.container;
		kind = other.kind;
		type = other.type;
		subtype = other.subtype;
		shapeType = other.shapeType;
		objectType = other.objectType;
		category = other.category;
		topLevel = other.topLevel;
		hidden = other.hidden;
		parsed = other.parsed;
		hasText = other.hasText;
		alternateContent = other.alternateContent;
		requiresPrefix = other.requiresPrefix;
		requiresNamespace = other.requiresNamespace;
		description = other.description;
		macro = other.macro;
		textLink = other.textLink;
		presetName = other.presetName;
		customGeometryXml = other.customGeometryXml;
		styleXml = other.styleXml;
		spPrXml = other.spPrXml;
		rawXml = other.rawXml;
		hyperlink = other.hyperlink;
		hyperlinkTooltip = other.hyperlinkTooltip;
		hyperlinkType = other.hyperlinkType;
		shapeId = other.shapeId;
		plainText = other.plainText;
		textFrame = null;
		if (other.textFrame != null) {
			createTextFrame();
			textFrame.getBody().setText(plainText);
		}
		shapeText = other.shapeText != null ? (ShapeText) other.shapeText.clone(copyInfo) : null;
		text = other.text == other.shapeText ? shapeText : other.text != null ? (ShapeText) other.text.clone(copyInfo) : null;
		textObject = other.textObject == other.shapeText ? shapeText : other.textObject != null ? (ShapeText) other.textObject.clone(copyInfo) : null;
		textData = other.textData == other.shapeText ? shapeText : other.textData != null ? (ShapeText) other.textData.clone(copyInfo) : null;
		anchor = other.anchor != null ? (ShapeAnchor) other.anchor.clone(copyInfo) : null;
		originalAnchor = other.originalAnchor;
		anchorFormat = other.anchorFormat;
		properties = other.properties;
		fillColor = other.fillColor;
		lineColor = other.lineColor;
		fillTransform = other.fillTransform;
		lineTransform = other.lineTransform;
		numberedProperties.clear();
		numberedProperties.putAll(other.numberedProperties);
		format.copyFrom(other.format);
		groupInfo.copyFrom(other.groupInfo);
	}

	/**
	 * Sets up a new shape once the constructor has run; subclasses add their parts.
	 */
	protected void initShape() {
		valid = false;
	}

	public Mutable cloneWith(CopyInfo copyInfo) {
		return (Mutable) clone(copyInfo);
	}

	public String getLabel(int index) {
		return format.getName();
	}

	public void paint(RenderContext context) {
	}

	/**
	 * Marks the shape's layout as out of date; it is rebuilt when next used.
	 */
	public void refresh() {
		valid = false;
	}

	public void invalidate() {
		valid = false;
	}

	public boolean isValid() {
		return valid;
	}

	public void beginEdit() {
		editCount++;
	}

	public int getEditCount() {
		return editCount;
	}

	public short getKind() {
		return kind;
	}

	public boolean isGroup() {
		return this instanceof ShapeGroup;
	}

	public boolean isTextShape() {
		return text != null || shapeText != null || (hasText != null && hasText.booleanValue());
	}

	public int getShapeId() {
		return shapeId;
	}

	public void setShapeId(int shapeId) {
		this.shapeId = shapeId;
	}

	public String getName() {
		return format.getName();
	}

	public void setName(String name) {
		format.setName(name);
	}

	/**
	 * The text that was set, or else the text of the shape's text part (as the comment and VML
	 * readers fill it).
	 */
	public String getText() {
		if (plainText == null && shapeText != null)
			return shapeText.getLayout().getText();
		return plainText;
	}

	/**
	 * Sets the text; a shape with a text part also gets it as the text that part lays out, which
	 * the comment writers write, and as the text of its runs, which the check box writer writes,
	 * and a shape with text gets it as the body of its text frame, which the drawing writer writes.
	 */
	public void setText(String text) {
		plainText = text;
		hasText = text != null && text.length() > 0;
		if (shapeText != null) {
			shapeText.getLayout().setText(text);
			shapeText.setText(text);
		}
		if (hasText || textFrame != null) {
			createTextFrame();
			textFrame.getBody().setText(text);
		}
	}

	public boolean hasText() {
		String text = getText();
		return text != null && text.length() > 0;
	}

	public boolean hasTextFormat() {
		return textFrame != null;
	}

	public void createTextFrame() {
		if (textFrame == null)
			textFrame = new TextFrame();
	}

	/**
	 * Gives the shape its text part, read as text, shapeText, textObject and textData.
	 */
	public void createShapeText() {
		if (shapeText == null)
			shapeText = new ShapeText();
		text = shapeText;
		textObject = shapeText;
		textData = shapeText;
	}

	public ShapeAnchor getAnchor() {
		return anchor;
	}

	public void setAnchor(ShapeAnchor anchor) {
		this.anchor = anchor;
	}

	/**
	 * The anchor in cell terms, the same anchor that getAnchor returns.
	 */
	public ShapeAnchor getClientAnchor() {
		return anchor;
	}

	public boolean isAnchored() {
		return anchor != null;
	}

	/**
	 * Takes the anchor from the current bounds again.
	 */
	public void updateAnchor() {
		valid = false;
	}

	/**
	 * The anchor that places the shape on its sheet, the same as getAnchor.
	 */
	public ShapeAnchor getPlacementAnchor() {
		return anchor;
	}

	public void setPlacementAnchor(ShapeAnchor anchor) {
		this.anchor = anchor;
	}

	/**
	 * The anchor the shape was placed with: the one set by setOriginalAnchor, else the placement
	 * anchor.
	 */
	public Object getOriginalAnchor() {
		return originalAnchor != null ? originalAnchor : anchor;
	}

	public void setOriginalAnchor(Object anchor) {
		originalAnchor = anchor;
	}

	public Object getAnchorFormat() {
		return anchorFormat;
	}

	public void setAnchorFormat(Object format) {
		anchorFormat = format;
	}

	public Bounds getBounds() {
		return bounds;
	}

	public void setBounds(Bounds bounds) {
		this.bounds = bounds;
	}

	public boolean hasExtent() {
		return bounds != null;
	}

	/**
	 * The size the shape was made with, in EMUs: here the size its anchor gives now; a picture
	 * gives the size of its image.
	 */
	public void getOriginalSize(com.selnotia.geom.Size size) {
		if (drawing != null && anchor != null && drawing.getLayout() != null) {
			drawing.getLayout().getSize(anchor, size);
		} else {
			size.set(0, 0);
		}
	}

	public Object getProperties() {
		return properties;
	}

	public void setProperties(Object properties) {
		this.properties = properties;
	}

	public DrawObject getRecord() {
		return record;
	}

	public void setRecord(DrawObject record) {
		this.record = record;
	}

	public boolean isHidden() {
		return hidden != null && hidden.booleanValue();
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isIndexed() {
		return indexed;
	}

	public void setIndexed(boolean indexed) {
		this.indexed = indexed;
	}

	/**
	 * Sets the group that holds the shape, read as parent and as container. A shape that a group
	 * holds is active: its fill is kept among its numbered properties.
	 */
	public void setParent(ShapeGroup parent) {
		this.parent = parent;
		this.container = parent;
		this.active = parent != null;
	}

	public void setAutoLayoutDirection(boolean leftToRight) {
		autoLayoutLeftToRight = leftToRight;
	}

	public boolean isAutoLayoutLeftToRight() {
		return autoLayoutLeftToRight;
	}

	public ShapeFormat getFormat() {
		return format;
	}

	public GroupInfo getGroupInfo() {
		return groupInfo;
	}

	public RgbColor getFillColor() {
		return fillColor;
	}

	public void setFillRgb(int rgb) {
		fillColor = new RgbColor(rgb);
	}

	public void setFillColor(TransformedColor color) {
		fillTransform = color;
	}

	public RgbColor getLineColor() {
		return lineColor;
	}

	public void setLineRgb(int rgb) {
		lineColor = new RgbColor(rgb);
	}

	public void setLineColor(TransformedColor color) {
		lineTransform = color;
	}

	public boolean getBooleanProperty(short id) {
		Object value = numberedProperties.get(id);
		return value instanceof Boolean && ((Boolean) value).booleanValue();
	}

	public void setBooleanProperty(short id, boolean value) {
		numberedProperties.put(id, value);
	}

	public boolean getBoolProperty(short id) {
		return getBooleanProperty(id);
	}

	public void setBoolProperty(short id, boolean value) {
		setBooleanProperty(id, value);
	}

	public int getIntProperty(short id) {
		Object value = numberedProperties.get(id);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public void setIntProperty(short id, int value) {
		numberedProperties.put(id, value);
	}

	public double getNumberProperty(short id) {
		Object value = numberedProperties.get(id);
		return value instanceof Number ? ((Number) value).doubleValue() : 0;
	}

	public double getDoubleProperty(short id) {
		return getNumberProperty(id);
	}

	/**
	 * Sets a numbered property to any value, a text (261 is the description) among them.
	 */
	public void setProperty(short id, Object value) {
		numberedProperties.put(id, value);
	}

	public Object getProperty(short id) {
		return numberedProperties.get(id);
	}

	/**
	 * The numbered properties of the shape, to be read and changed in place.
	 */
	public PropertyReader getPropertyReader() {
		return new PropertyReader(numberedProperties);
	}

	/**
	 * Format of a shape as the DrawingML writer reads it.
	 */
	public static class ShapeFormat {

		private int id;

		private String name;

		private double alpha = 1;

		private int bwMode;

		private short presetStyle;

		private int lineWidth;

		private int miterLimit;

		private boolean fillVisible = true;

		private boolean lineVisible = true;

		private boolean noChangeAspect;

		private boolean preferRelativeResize = true;

		private ValidationException transform = new ValidationException();

		void copyFrom(ShapeFormat other) {
			id = other.id;
			name = other.name;
			alpha = other.alpha;
			bwMode = other.bwMode;
			presetStyle = other.presetStyle;
			lineWidth = other.lineWidth;
			miterLimit = other.miterLimit;
			fillVisible = other.fillVisible;
			lineVisible = other.lineVisible;
			noChangeAspect = other.noChangeAspect;
			preferRelativeResize = other.preferRelativeResize;
			transform = other.transform;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public double getAlpha() {
			return alpha;
		}

		public void setAlpha(double alpha) {
			this.alpha = alpha;
		}

		public int getBwMode() {
			return bwMode;
		}

		public void setBwMode(int bwMode) {
			this.bwMode = bwMode;
		}

		public short getPresetStyle() {
			return presetStyle;
		}

		public void setPresetStyle(short presetStyle) {
			this.presetStyle = presetStyle;
		}

		public int getLineWidth() {
			return lineWidth;
		}

		public void setLineWidth(int lineWidth) {
			this.lineWidth = lineWidth;
		}

		public int getMiterLimit() {
			return miterLimit;
		}

		public void setMiterLimit(int miterLimit) {
			this.miterLimit = miterLimit;
		}

		public boolean isFillVisible() {
			return fillVisible;
		}

		public void setFillVisible(boolean visible) {
			fillVisible = visible;
		}

		public boolean isLineVisible() {
			return lineVisible;
		}

		public void setLineVisible(boolean visible) {
			lineVisible = visible;
		}

		public boolean isNoChangeAspect() {
			return noChangeAspect;
		}

		public void setNoChangeAspect(boolean value) {
			noChangeAspect = value;
		}

		public boolean isPreferRelativeResize() {
			return preferRelativeResize;
		}

		public void setPreferRelativeResize(boolean value) {
			preferRelativeResize = value;
		}

		public ValidationException getTransform() {
			return transform;
		}

		public void setTransform(ValidationException transform) {
			this.transform = transform;
		}
	}

	/**
	 * Header of a stored shape record: its drawing id and record kind.
	 */
	public static class Header {

		public short kind;

		private int id;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}
	}

	/**
	 * Text frame of a shape: the body of its text.
	 */
	public static class TextFrame {

		private final WrapLayout body = new WrapLayout();

		public WrapLayout getBody() {
			return body;
		}
	}

	/**
	 * Place of a shape in its group: whether it is a child and its bounds in the group's
	 * coordinates.
	 */
	public static class GroupInfo {

		private boolean child;

		private final DoubleRect childBounds = new DoubleRect();

		void copyFrom(GroupInfo other) {
			child = other.child;
			childBounds.left = other.childBounds.left;
			childBounds.top = other.childBounds.top;
			childBounds.right = other.childBounds.right;
			childBounds.bottom = other.childBounds.bottom;
		}

		public boolean isChild() {
			return child;
		}

		public void setChild(boolean child) {
			this.child = child;
		}

		public DoubleRect getChildBounds() {
			return childBounds;
		}
	}
}
